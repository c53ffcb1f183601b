/*
 * Room access to saved_filters covers observed and one-shot reads, id-ordered pages and rowid
 * lookups for backup, existence checks, and writes. saveFilter aborts on an existing id, while
 * upsertFilter replaces that row.
 */
package com.velnoro.p3.data.filtering

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SavedFilterDao {
    @Query("SELECT * FROM saved_filters")
    fun observeFilters(): Flow<List<SavedFilterEntity>>
    @Query("SELECT * FROM saved_filters")
    suspend fun getFilters(): List<SavedFilterEntity>

    /**
     * Ordering by id keeps pages stable across calls.
     */
    @Query("SELECT * FROM saved_filters ORDER BY id ASC LIMIT :limit OFFSET :offset")
    suspend fun getPagedForCollectionBackup(
        limit: Int,
        offset: Int,
    ): List<SavedFilterEntity>

    /**
     * Uses SQLite's implicit rowid, not the string id primary key.
     */
    @Query("SELECT * FROM saved_filters WHERE rowid IN (:rowIds)")
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<SavedFilterEntity>

    @Query("SELECT COUNT(*) FROM saved_filters")
    suspend fun countAll(): Long

    /**
     * A duplicate id throws a constraint error; the return value is the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun saveFilter(filter: SavedFilterEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFilter(filter: SavedFilterEntity)

    @Query("SELECT EXISTS(SELECT 1 FROM saved_filters WHERE name = :name LIMIT 1)")
    suspend fun filterNameExists(name: String): Boolean

    @Query("SELECT EXISTS(SELECT 1 FROM saved_filters WHERE id = :id LIMIT 1)")
    suspend fun filterIdExists(id: String): Boolean

    /**
     * Lists other filters sharing a name, so a filter that keeps its own name finds no clash.
     */
    @Query("SELECT * FROM saved_filters WHERE name = :name AND id != :excludeId")
    suspend fun getFiltersWithNameExcludingId(name: String, excludeId: String): List<SavedFilterEntity>

    @Update
    suspend fun updateFilter(filter: SavedFilterEntity)

    @Query("DELETE FROM saved_filters WHERE id = :id")
    suspend fun deleteFilter(id: String)

    /**
     * Builds an entity with null UI columns and inserts it with abort-on-conflict.
     */
    suspend fun saveFilter(
        id: String,
        name: String,
        filter: String,
        isDefault: Boolean
    ) = saveFilter(
        SavedFilterEntity(
            id = id,
            name = name,
            filter = filter,
            isDefault = isDefault
        )
    )
}
