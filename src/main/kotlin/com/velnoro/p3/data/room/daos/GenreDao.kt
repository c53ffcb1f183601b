/*
 * Room DAO for the genres table: inserts that skip existing rows, deletes, name-ordered reads as a
 * Flow or as one-shot lists, paged and rowid-based reads for collection backup, a count and a
 * caller-built raw query.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Delete
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.RawQuery
import androidx.room3.RoomRawQuery
import com.velnoro.p3.data.room.entities.GenreEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface GenreDao {

    /**
     * IGNORE: if the genre already exists, skip silently.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertGenre(genre: GenreEntity)

    /** Batch variant -- same IGNORE semantics. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAllGenres(genres: List<GenreEntity>)

    /**
     * Room matches the row to delete by the entity's primary key.
     */
    @Delete
    suspend fun deleteGenre(genre: GenreEntity)

    @Query("SELECT * FROM genres ORDER BY name ASC")
    fun getAllGenres(): Flow<List<GenreEntity>>

    /** Non-flow snapshot of all genres. */
    @Query("SELECT * FROM genres ORDER BY name ASC")
    suspend fun getAllNow(): List<GenreEntity>

    /**
     * Ordering by name gives paging a fixed sequence; limit 100 with offset 200 returns rows 201
     * to 300.
     */
    @Query("SELECT * FROM genres ORDER BY name ASC LIMIT :limit OFFSET :offset")
    suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<GenreEntity>

    /**
     * Uses SQLite's implicit rowid; ids with no row are simply missing from the result, which has
     * no ORDER BY and so no set order.
     */
    @Query("SELECT * FROM genres WHERE rowid IN (:rowIds)")
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<GenreEntity>

    /** Non-flow count of all genres. */
    @Query("SELECT COUNT(*) FROM genres")
    suspend fun countAll(): Long

    @Query("SELECT * FROM genres ORDER BY name ASC LIMIT :limit")
    fun observeTopGenres(limit: Int): Flow<List<GenreEntity>>

    /** Runs a caller-built query returning genre rows. */
    @RawQuery
    suspend fun getGenresRaw(query: RoomRawQuery): List<GenreEntity>
}
