/*
 * Room DAO for the sync_outbox queue, whose rows are identified by entity type and entity key.
 * Rows are upserted singly or in bulk, and read back in batches ordered by entity_rank and then
 * id. They are removed by id list, by a conditional single-row delete, or all at once. Counts are
 * available as a one-shot value or as a Flow.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Query
import androidx.room3.Upsert
import com.velnoro.p3.data.room.entities.SyncOutboxEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface OutboxDao {
    @Upsert
    suspend fun upsert(entity: SyncOutboxEntity)

    /**
     * Returns null when no row has this type and key.
     */
    @Query("SELECT * FROM sync_outbox WHERE entity_type = :entityType AND entity_key = :entityKey LIMIT 1")
    suspend fun find(entityType: String, entityKey: String): SyncOutboxEntity?

    @Query("SELECT * FROM sync_outbox ORDER BY entity_rank ASC, id ASC LIMIT :limit")
    suspend fun nextBatch(limit: Int): List<SyncOutboxEntity>

    /**
     * The Flow re-runs the count and emits again whenever sync_outbox changes.
     */
    @Query("SELECT COUNT(*) FROM sync_outbox")
    fun observeCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM sync_outbox")
    suspend fun count(): Int

    @Query("DELETE FROM sync_outbox WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    /**
     * Delete one row only if its id, [SyncOutboxEntity.updatedAtMs], payload and
     * deleted flag all still match the given values. Returns the number of rows deleted.
     */
    @Query(
        """
        DELETE FROM sync_outbox
        WHERE id = :id
          AND updated_at_ms = :updatedAtMs
          AND payload_json = :payloadJson
          AND deleted = :deleted
        """,
    )
    /**
     * A result of 0 means the row was rewritten after it was read. For example, if updated_at_ms
     * moved from 1000 to 1200, the newer version stays queued instead of being dropped.
     */
    suspend fun deleteByIdAndStamp(
        id: Long,
        updatedAtMs: Long,
        payloadJson: String,
        deleted: Boolean,
    ): Int

    /**
     * Keys with no row are simply absent, so the result can be shorter than keys.
     */
    @Query("SELECT * FROM sync_outbox WHERE entity_type = :entityType AND entity_key IN (:keys)")
    suspend fun findAll(entityType: String, keys: List<String>): List<SyncOutboxEntity>

    @Upsert
    suspend fun upsertAll(entities: List<SyncOutboxEntity>)

    /**
     * Removes every outbox row regardless of type or rank.
     */
    @Query("DELETE FROM sync_outbox")
    suspend fun clear()
}
