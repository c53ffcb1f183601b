/*
 * Keeps link rows that tie a local album to an album on a source instance, identified by source
 * type, source id and the album's id there. findAlbumIdForSource resolves such a source album back
 * to a local album id. The deletes remove one exact link, all links of an album, or all links of a
 * source instance. The paged and rowid readers feed collection backup.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import com.velnoro.p3.data.room.entities.AlbumSourceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * Access to the album_sources table that links an album to the source platform albums
 * it represents.
 */
@Dao
interface AlbumSourceDao {

    /**
     * A link that conflicts with a stored row is dropped rather than replacing it.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(crossRef: AlbumSourceEntity)

    @Query("SELECT * FROM album_sources WHERE album_id = :albumId")
    suspend fun getSourcesForAlbum(albumId: Long): List<AlbumSourceEntity>

    @Query("SELECT * FROM album_sources WHERE album_id IN (:albumIds)")
    suspend fun getSourcesForAlbums(albumIds: List<Long>): List<AlbumSourceEntity>

    @Query(
        """
        SELECT album_id FROM album_sources 
        WHERE album_source = :albumSource 
          AND source_id = :sourceId 
          AND album_id_at_source = :albumIdAtSource
        LIMIT 1
        """
    )
    /**
     * Returns null when nothing matches; with no ORDER BY, LIMIT 1 returns any one album if
     * several link to the same source album.
     */
    suspend fun findAlbumIdForSource(
        albumSource: SourceTypeEntity,
        sourceId: Long,
        albumIdAtSource: String
    ): Long?

    @Query(
        "DELETE FROM album_sources " +
        "WHERE album_id = :albumId AND album_source = :albumSource " +
        "AND album_id_at_source = :albumIdAtSource AND source_id = :sourceId"
    )
    suspend fun delete(
        albumId: Long,
        albumSource: SourceTypeEntity,
        albumIdAtSource: String,
        sourceId: Long
    )

    @Query("DELETE FROM album_sources WHERE album_id = :albumId")
    suspend fun deleteForAlbum(albumId: Long)

    @Query("DELETE FROM album_sources WHERE source_id = :sourceId")
    suspend fun deleteAllForSourceInstance(sourceId: Long)

    @Query("SELECT * FROM album_sources WHERE source_id = :sourceId")
    suspend fun getBySourceId(sourceId: Long): List<AlbumSourceEntity>

    @Query("SELECT * FROM album_sources ORDER BY album_id ASC, source_id ASC, album_id_at_source ASC")
    suspend fun getAll(): List<AlbumSourceEntity>

    @Query(
        "SELECT * FROM album_sources ORDER BY album_id ASC, source_id ASC, album_id_at_source ASC " +
            "LIMIT :limit OFFSET :offset"
    )
    /**
     * Sorted like getAll, so limit 100 at offsets 0, 100 and 200, for example, walks the table in
     * a stable order while it is unchanged.
     */
    suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<AlbumSourceEntity>

    @Query("SELECT * FROM album_sources WHERE rowid IN (:rowIds)")
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<AlbumSourceEntity>

    @Query("SELECT COUNT(*) FROM album_sources")
    suspend fun countAll(): Long
}
