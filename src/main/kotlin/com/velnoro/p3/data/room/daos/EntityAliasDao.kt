/*
 * Declares Room access to entity_aliases. It covers replace-on-conflict writes, a lookup by
 * old_sync_id that returns at most one row or null, and a delete of the whole table.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import com.velnoro.p3.data.room.entities.EntityAliasEntity

@Dao
interface EntityAliasDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: EntityAliasEntity)

    @Query("SELECT * FROM entity_aliases WHERE old_sync_id = :oldSyncId LIMIT 1")
    suspend fun find(oldSyncId: String): EntityAliasEntity?

    @Query("DELETE FROM entity_aliases")
    suspend fun clear()
}
