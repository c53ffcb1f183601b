package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.RawQuery
import androidx.room3.RoomRawQuery
import androidx.room3.Update
import com.velnoro.p3.data.room.bindTypedArgs
import com.velnoro.p3.data.room.entities.AlbumEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface AlbumDao {
    @Query("SELECT * FROM albums ORDER BY name ASC")
    fun getAllAlbums(): Flow<List<AlbumEntity>>

    @Query("SELECT COUNT(*) FROM albums")
    suspend fun countAll(): Long

    @Query("SELECT * FROM albums ORDER BY name ASC LIMIT :limit")
    fun observeTopAlbums(limit: Int): Flow<List<AlbumEntity>>

    /**
     * With IGNORE, a conflicting row is not inserted and the returned row id is -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAlbum(album: AlbumEntity): Long

    @Update
    suspend fun updateAlbum(album: AlbumEntity)

    @Query("SELECT * FROM albums WHERE album_id = :albumId LIMIT 1")
    suspend fun getAlbumById(albumId: Long): AlbumEntity?

    @Query("SELECT * FROM albums WHERE sync_id = :syncId LIMIT 1")
    suspend fun getAlbumBySyncId(syncId: String): AlbumEntity?

    @RawQuery
    suspend fun findAlbumByArtistAndName(query: RoomRawQuery): AlbumEntity?

    suspend fun findAlbumByArtistAndName(
        albumName: String,
        artistNames: List<String>
    ): AlbumEntity? {
        // An empty artist list could never match, so return null without running the query.
        if (artistNames.isEmpty()) return null
        // One "?" per artist, e.g. three names give "?,?,?". Arguments bind in order: album name,
        // the lowercased artists, then the distinct name count for HAVING, so an album matches only if every
        // listed artist appears on its tracks.
        val placeholders = artistNames.joinToString(",") { "?" }

        // Build the SQL string as a regular String, using the '?' for all parameters.
        val sql = """
            SELECT A.* FROM albums A
            INNER JOIN source_tracks ST ON A.album_id = ST.album_id
            INNER JOIN tracks T ON ST.parent_track_id = T.track_id
            INNER JOIN track_artists TAR ON T.track_id = TAR.track_id
            WHERE LOWER(A.name) = LOWER(?) AND LOWER(TAR.artist_name) IN ($placeholders)
            GROUP BY A.album_id
            HAVING COUNT(DISTINCT LOWER(TAR.artist_name)) = ?
            LIMIT 1
        """

        // Assemble the list of all arguments
        val queryArgs: List<Any> =
            listOf(albumName) + artistNames.map { it.lowercase() } +
                listOf(artistNames.map { it.lowercase() }.distinct().size)

        // Create the query using RoomRawQuery and pass the arguments to onBindStatement
        return findAlbumByArtistAndName(
            RoomRawQuery(sql) { statement ->
                statement.bindTypedArgs(queryArgs)
            }
        )
    }

    /**
     * DISTINCT because one artist is reached through every source track of the album.
     */
    @Query("SELECT DISTINCT tar.artist_name FROM track_artists tar JOIN source_tracks st ON st.parent_track_id = tar.track_id WHERE st.album_id = :albumId")
    suspend fun getArtistNamesForAlbum(albumId: Long): List<String>

    @Query("SELECT DISTINCT parent_track_id FROM source_tracks WHERE album_id = :albumId")
    suspend fun getParentTrackIdsForAlbum(albumId: Long): List<Long>

    /**
     * Ordered by album_id so the result follows the same order as the paged backup query.
     */
    @Query("SELECT * FROM albums ORDER BY album_id ASC")
    suspend fun getAllNow(): List<AlbumEntity>

    /** Paginated album list for the collection backup. */
    @Query("SELECT * FROM albums ORDER BY album_id ASC LIMIT :limit OFFSET :offset")
    suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<AlbumEntity>

    /**
     * No ORDER BY, so rows come back in no guaranteed order.
     */
    @Query("SELECT * FROM albums WHERE rowid IN (:rowIds)")
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<AlbumEntity>

    /**
     * Counts parent tracks, not source tracks, so several sources of one track count once.
     */
    @Query("SELECT COUNT(DISTINCT parent_track_id) FROM source_tracks WHERE album_id = :albumId")
    suspend fun getTrackCountForAlbum(albumId: Long): Int

    /** Albums whose non-empty name (case-insensitive) matches [normalisedName], excluding [excludeAlbumId]. */
    @Query("SELECT album_id FROM albums WHERE LOWER(name) = LOWER(:normalisedName) AND album_id != :excludeAlbumId AND name != ''")
    suspend fun getAlbumIdsByNormalisedName(normalisedName: String, excludeAlbumId: Long): List<Long>

    /** Deletes an album by id. */
    @Query("DELETE FROM albums WHERE album_id = :albumId")
    suspend fun deleteAlbumById(albumId: Long)

    /**
     * Deletes albums that have no remaining tracks or source links.
     */
    @Query(
        """
        DELETE FROM albums
        WHERE album_id NOT IN (SELECT DISTINCT album_id FROM source_tracks WHERE album_id IS NOT NULL)
          AND album_id NOT IN (SELECT DISTINCT album_id FROM album_sources)
        """,
    )
    /**
     * Returns the number of albums removed.
     */
    suspend fun deleteOrphanAlbums(): Int

    /** Removes album_sources rows whose album or source instance is missing. */
    @Query(
        """
        DELETE FROM album_sources
        WHERE NOT EXISTS (SELECT 1 FROM albums WHERE albums.album_id = album_sources.album_id)
           OR NOT EXISTS (SELECT 1 FROM source_instances WHERE source_instances.id = album_sources.source_id)
        """,
    )
    /**
     * Returns the number of links removed.
     */
    suspend fun deleteDanglingAlbumSources(): Int
}
