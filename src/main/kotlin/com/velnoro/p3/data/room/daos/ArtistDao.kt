/*
 * Reads and writes artist rows, with Flow queries that Room re-emits when the table changes,
 * suspend one-shot reads, and paged or rowid reads for collection backup; inserts skip conflicting
 * rows instead of replacing them.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Delete
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.RawQuery
import androidx.room3.RoomRawQuery
import com.velnoro.p3.data.room.entities.ArtistEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ArtistDao {
    @Query("SELECT * FROM artists ORDER BY name ASC")
    fun getAllArtists(): Flow<List<ArtistEntity>>

    @Query("SELECT COUNT(*) FROM artists")
    suspend fun countAll(): Long

    @Query("SELECT * FROM artists ORDER BY name ASC LIMIT :limit")
    fun observeTopArtists(limit: Int): Flow<List<ArtistEntity>>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertArtist(artist: ArtistEntity)

    @Delete
    suspend fun deleteArtist(artist: ArtistEntity)

    @Query("SELECT * FROM artists ORDER BY name ASC")
    suspend fun getAllNow(): List<ArtistEntity>

    /** Paginated artist list for the collection backup. */
    @Query("SELECT * FROM artists ORDER BY name ASC LIMIT :limit OFFSET :offset")
    suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<ArtistEntity>

    @Query("SELECT * FROM artists WHERE rowid IN (:rowIds)")
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<ArtistEntity>

    /**
     * Emits null while no artist has exactly this name.
     */
    @Query("SELECT * FROM artists WHERE name = :name")
    fun getArtistByName(name: String): Flow<ArtistEntity?>

    /**
     * Each conflicting artist in the batch is skipped on its own while the others are still
     * inserted.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAllArtists(artists: List<ArtistEntity>)

    /**
     * Room maps the result columns of the caller's SQL onto ArtistEntity.
     */
    @RawQuery
    suspend fun getArtistsRaw(query: RoomRawQuery): List<ArtistEntity>
}
