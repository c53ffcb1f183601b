/*
 * Room data access for the live_sync_journal table, with a generated id returned on insert. Rows
 * are read newest first as a Flow, or oldest first when they are not yet reverted. A row counts as
 * reverted once reverted_at_ms is set by markReverted. Old rows are pruned by age, or by a
 * per-source, per-tag cap.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.Query

import com.velnoro.p3.data.room.entities.LiveSyncJournalEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface LiveSyncJournalDao {

    @Insert
    suspend fun insert(entity: LiveSyncJournalEntity): Long

    /**
     * Ties on created_at_ms are broken by id, so the order stays fixed.
     */
    @Query("SELECT * FROM live_sync_journal ORDER BY created_at_ms DESC, id DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<LiveSyncJournalEntity>>

    @Query("SELECT * FROM live_sync_journal WHERE id = :id")
    suspend fun get(id: Long): LiveSyncJournalEntity?

    @Query(
        "SELECT * FROM live_sync_journal " +
            "WHERE created_at_ms >= :sinceMs AND reverted_at_ms IS NULL " +
            "ORDER BY created_at_ms ASC, id ASC",
    )
    /**
     * sinceMs is inclusive, and any row with reverted_at_ms set is left out.
     */
    suspend fun unrevertedSince(sinceMs: Long): List<LiveSyncJournalEntity>

    @Query("UPDATE live_sync_journal SET reverted_at_ms = :revertedAtMs WHERE id = :id")
    suspend fun markReverted(id: Long, revertedAtMs: Long)

    /**
     * Replace the tagIdAtSource stored on a journal row.
     */
    @Query("UPDATE live_sync_journal SET tag_id_at_source = :tagIdAtSource WHERE id = :id")
    suspend fun updateTagId(id: Long, tagIdAtSource: String)

    @Query("DELETE FROM live_sync_journal WHERE id = :id")
    suspend fun delete(id: Long)

    /**
     * The comparison is strict, so a row created exactly at beforeMs is kept.
     */
    @Query("DELETE FROM live_sync_journal WHERE created_at_ms < :beforeMs")
    suspend fun deleteOlderThan(beforeMs: Long)

    /**
     * Cap journal rows per (source, tagIdAtSource) at [keep], keeping the most
     * recent rows and deleting the oldest ones.
     */
    @Query(
        "DELETE FROM live_sync_journal " +
            "WHERE source_id = :sourceId AND tag_id_at_source = :tagIdAtSource " +
            "AND id NOT IN (" +
            "SELECT id FROM live_sync_journal " +
            "WHERE source_id = :sourceId AND tag_id_at_source = :tagIdAtSource " +
            "ORDER BY created_at_ms DESC, id DESC LIMIT :keep)",
    )
    /**
     * With keep = 3 and five rows for the pair, the subquery keeps the three newest ids and the
     * other two are deleted. If keep is 0, the subquery is empty, so every row for the pair goes.
     */
    suspend fun trimList(sourceId: Long, tagIdAtSource: String, keep: Int)
}
