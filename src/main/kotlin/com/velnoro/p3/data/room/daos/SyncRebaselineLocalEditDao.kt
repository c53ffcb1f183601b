/*
 * Reads and writes rows of sync_rebaseline_local_edits, addressed by entity type and entity key. A
 * row can be written, fetched or deleted for one type and key pair, and the whole table can be
 * counted or emptied.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query

import com.velnoro.p3.data.room.entities.SyncRebaselineLocalEditEntity

@Dao
interface SyncRebaselineLocalEditDao {
    /**
     * A conflicting existing row is replaced, not rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: SyncRebaselineLocalEditEntity)

    @Query(
        "SELECT * FROM sync_rebaseline_local_edits WHERE entity_type = :entityType AND entity_key = :entityKey LIMIT 1",
    )
    suspend fun find(entityType: String, entityKey: String): SyncRebaselineLocalEditEntity?

    @Query("DELETE FROM sync_rebaseline_local_edits WHERE entity_type = :entityType AND entity_key = :entityKey")
    suspend fun delete(entityType: String, entityKey: String)

    @Query("DELETE FROM sync_rebaseline_local_edits")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM sync_rebaseline_local_edits")
    suspend fun count(): Long
}
