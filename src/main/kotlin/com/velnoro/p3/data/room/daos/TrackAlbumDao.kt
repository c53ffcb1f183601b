/*
 * Declares Room queries over the track_albums junction between tracks and albums. It also reads
 * source_tracks and albums to derive a track's albums from its source rows. Inserts and deletes
 * edit the junction, and the backup queries read it whole, by page, by rowid or as a count.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Delete
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query

import com.velnoro.p3.data.room.entities.TrackAlbumEntity

@Dao
interface TrackAlbumDao {
    /**
     * IGNORE skips a row whose key conflicts with an existing one instead of failing, so inserting
     * an existing link again changes nothing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTrackAlbumCrossRefs(trackAlbumCrossRefs: List<TrackAlbumEntity>)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTrackAlbumCrossRef(trackAlbumCrossRef: TrackAlbumEntity)

    /**
     * Room deletes the row whose primary key matches the entity's key fields.
     */
    @Delete
    suspend fun deleteTrackAlbumCrossRef(trackAlbumCrossRef: TrackAlbumEntity)

    @Query("DELETE FROM track_albums WHERE track_id = :trackId")
    suspend fun deleteTrackAlbumsForTrack(trackId: Long)

    // Returns unique album_ids for a track via source_tracks
    @Query("SELECT DISTINCT album_id FROM source_tracks WHERE parent_track_id = :trackId AND album_id IS NOT NULL")
    suspend fun getAlbumIdsForTrack(trackId: Long): List<Long>

    // Returns unique (trackId, albumName) pairs for multiple tracks via source_tracks
    @Query("""
        SELECT st.parent_track_id AS track_id, a.name AS album_name
        FROM source_tracks st
        JOIN albums a ON st.album_id = a.album_id
        WHERE st.parent_track_id IN (:trackIds)
        GROUP BY st.parent_track_id, a.album_id
        """)
    /**
     * The inner join drops source rows whose album_id is null or matches no album. GROUP BY uses
     * album_id, not the name, so two albums that share a name come back as two rows.
     */
    suspend fun getAlbumNamesForTracks(trackIds: List<Long>): List<TrackAlbumNameRow>

    // Returns unique trackIds for an album from track_albums table
    @Query("SELECT DISTINCT track_id FROM track_albums WHERE album_id = :albumId")
    suspend fun getTrackIdsForAlbum(albumId: Long): List<Long>

    // Remove all junction entries for an album
    @Query("DELETE FROM track_albums WHERE album_id = :albumId")
    suspend fun deleteForAlbum(albumId: Long)

    // --- Collection backup export queries ---

    @Query("SELECT * FROM track_albums ORDER BY track_id ASC, album_id ASC")
    suspend fun getAll(): List<TrackAlbumEntity>

    /**
     * Ordering by both columns keeps pages from overlapping; for example, limit 500 with offset
     * 1000 returns rows 1001 to 1500.
     */
    @Query("SELECT * FROM track_albums ORDER BY track_id ASC, album_id ASC LIMIT :limit OFFSET :offset")
    suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<TrackAlbumEntity>

    /**
     * rowid is SQLite's implicit row id, and Room expands the list into one placeholder per
     * element.
     */
    @Query("SELECT * FROM track_albums WHERE rowid IN (:rowIds)")
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<TrackAlbumEntity>

    @Query("SELECT COUNT(*) FROM track_albums")
    suspend fun countAll(): Long
}
