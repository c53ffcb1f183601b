/*
 * Declares Room queries over track_artists, where each row links a track to an artist name with a
 * position and a normalized name. getArtistsForTrack and getArtistsForTracks order by position,
 * with artist_name breaking ties, so a track's artists come back in the same sequence on every
 * call. Inserts ignore conflicts. Rows can be deleted per track or per normalized name,
 * repositioned by exact name, and read in bulk for backup.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query

import com.velnoro.p3.data.room.entities.TrackArtistEntity

@Dao
interface TrackArtistDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(crossRef: TrackArtistEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAllTrackArtists(entities: List<TrackArtistEntity>)

    // Orders by explicit position, then by name as tiebreaker
    @Query("SELECT * FROM track_artists WHERE track_id = :trackId ORDER BY position ASC, artist_name ASC")
    suspend fun getArtistsForTrack(trackId: Long): List<TrackArtistEntity>

    // Fetches all artists for a batch of tracks
    @Query("SELECT * FROM track_artists WHERE track_id IN (:trackIds) ORDER BY track_id ASC, position ASC, artist_name ASC")
    suspend fun getArtistsForTracks(trackIds: List<Long>): List<TrackArtistEntity>

    @Query("DELETE FROM track_artists WHERE track_id = :trackId")
    suspend fun deleteArtistsForTrack(trackId: Long)

    // Update the position of a specific artist row
    @Query("UPDATE track_artists SET position = :position WHERE track_id = :trackId AND artist_name = :artistName")
    suspend fun updatePosition(trackId: Long, artistName: String, position: Int)

    /**
     * This matches artist_name_norm, while updatePosition matches the exact artist_name, so
     * callers must pass a different form of the name to each.
     */
    @Query("DELETE FROM track_artists WHERE track_id = :trackId AND artist_name_norm = :artistNameNorm")
    suspend fun deleteForTrackAndNorm(trackId: Long, artistNameNorm: String)

    // --- Collection backup export queries ---

    @Query("SELECT * FROM track_artists ORDER BY track_id ASC, artist_name ASC")
    suspend fun getAll(): List<TrackArtistEntity>

    @Query("SELECT * FROM track_artists ORDER BY track_id ASC, artist_name ASC LIMIT :limit OFFSET :offset")
    suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<TrackArtistEntity>

    /**
     * Room expands rowIds into one placeholder per element, matched against SQLite's implicit row
     * id.
     */
    @Query("SELECT * FROM track_artists WHERE rowid IN (:rowIds)")
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<TrackArtistEntity>

    @Query("SELECT COUNT(*) FROM track_artists")
    suspend fun countAll(): Long
}
