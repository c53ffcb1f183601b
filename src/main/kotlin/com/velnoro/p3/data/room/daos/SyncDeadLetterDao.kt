/*
 * Room access to the sync_dead_letter table, whose rows are looked up and deleted by entity type
 * plus entity key; all calls suspend.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import com.velnoro.p3.data.room.entities.SyncDeadLetterEntity

@Dao
interface SyncDeadLetterDao {

    /**
     * A row that clashes on the entity's primary key or a unique index replaces the old row
     * instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: SyncDeadLetterEntity)

    /**
     * Returns null when no row matches the pair.
     */
    @Query("SELECT * FROM sync_dead_letter WHERE entity_type = :entityType AND entity_key = :entityKey LIMIT 1")
    suspend fun find(entityType: String, entityKey: String): SyncDeadLetterEntity?

    @Query("SELECT * FROM sync_dead_letter WHERE entity_type = :entityType AND entity_key IN (:keys)")
    suspend fun findAll(entityType: String, keys: List<String>): List<SyncDeadLetterEntity>

    /**
     * Deleting a pair with no matching row changes nothing.
     */
    @Query("DELETE FROM sync_dead_letter WHERE entity_type = :entityType AND entity_key = :entityKey")
    suspend fun delete(entityType: String, entityKey: String)

    @Query("DELETE FROM sync_dead_letter")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM sync_dead_letter")
    suspend fun count(): Long
}
