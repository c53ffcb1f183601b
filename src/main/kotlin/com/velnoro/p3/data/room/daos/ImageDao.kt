package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Delete
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Transaction

import com.velnoro.p3.data.room.entities.ImageEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface ImageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertImage(image: ImageEntity): Long

    /**
     * The lookup and insert run in one transaction, so two calls for the same URL do not both
     * insert.
     */
    @Transaction
    suspend fun insertOrGetUrl(url: String): Long {
        // Only rows with image_type 'url' match, so a 'file' row with the same url never gets
        // reused here.
        val existing = getImageByUrl(url)
        if (existing != null) {
            return existing.imageId
        }
        val newImage = ImageEntity(
            imageType = "url",
            path = null,
            url = url
        )
        return insertImage(newImage)
    }

    @Delete
    suspend fun deleteImage(image: ImageEntity)

    @Query("SELECT * FROM images WHERE image_id =:imageId")
    suspend fun getImageById(imageId: Long): ImageEntity?

    @Query("SELECT * FROM images WHERE image_id IN (:imageIds)")
    suspend fun getImagesByIds(imageIds: List<Long>): List<ImageEntity>

    @Query("SELECT * FROM images WHERE image_type = 'url' AND url = :url LIMIT 1")
    suspend fun getImageByUrl(url: String): ImageEntity?

    @Query("SELECT * FROM images ORDER BY image_id ASC")
    suspend fun getAll(): List<ImageEntity>

    /**
     * Paged read for collection backup, ordered by `image_id`.
     */
    @Query("SELECT * FROM images ORDER BY image_id ASC LIMIT :limit OFFSET :offset")
    suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<ImageEntity>

    /**
     * Point-lookup the images whose `rowid` is in [rowIds], for collection backup.
     */
    @Query("SELECT * FROM images WHERE rowid IN (:rowIds)")
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<ImageEntity>

    @Query("SELECT COUNT(*) FROM images")
    suspend fun countAll(): Long

    /**
     * Reactive presence check for any local-file artwork.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM images WHERE image_type = 'file' AND path IS NOT NULL AND path <> '')")
    fun observeHasFileArtwork(): Flow<Boolean>

    // --- Artwork mirror backfill. ---

    /** Distinct local-file paths still lacking a mirror, counted over paths, not image rows. */
    @Query("""
        SELECT COUNT(DISTINCT path) FROM images
        WHERE image_type = 'file' AND path IS NOT NULL AND path <> '' AND mirror_key IS NULL
        """)
    /**
     * Counts distinct paths, matching what fileArtworkWithoutMirror pages over, so the count can
     * serve as a progress total.
     */
    suspend fun countFileArtworkWithoutMirror(): Long

    /** Next page of DISTINCT local-file paths still lacking a mirror, keyset-paginated by
     * path so a resumed pass advances past already-read paths. */
    @Query("""
        SELECT DISTINCT path FROM images
        WHERE image_type = 'file' AND path IS NOT NULL AND path <> '' AND mirror_key IS NULL
          AND path > :afterPath
        ORDER BY path
        LIMIT :limit
        """)
    /**
     * Pass the last path of the previous page as afterPath. The strict `>` skips it, and DISTINCT
     * returns a path shared by several rows only once.
     */
    suspend fun fileArtworkWithoutMirror(afterPath: String, limit: Int): List<String>

    /** Copy an existing mirror onto every local-file row sharing its path that still
     * lacks one. Re-runnable (the `mirror_key IS NULL` guard makes it idempotent). Returns
     * the number of rows updated. */
    @Query("""
        UPDATE images
        SET mirror_key = (
                SELECT m.mirror_key FROM images m
                WHERE m.path = images.path AND m.mirror_key IS NOT NULL
                ORDER BY m.image_id LIMIT 1
            ),
            mirror_url = (
                SELECT m.mirror_url FROM images m
                WHERE m.path = images.path AND m.mirror_key IS NOT NULL
                ORDER BY m.image_id LIMIT 1
            )
        WHERE image_type = 'file' AND path IS NOT NULL AND path <> '' AND mirror_key IS NULL
          AND EXISTS (SELECT 1 FROM images m WHERE m.path = images.path AND m.mirror_key IS NOT NULL)
        """)
    /**
     * Both subqueries order by image_id and take one row, so the key and URL always come from the
     * same donor row. The EXISTS guard keeps rows with no donor out of the update, so they stay
     * NULL and are not counted in the result.
     */
    suspend fun adoptMirrorsForSharedFiles(): Int

    /** `image:` cover keys whose artwork has no local `path` and still lacks a mirror. */
    @Query("""
        SELECT DISTINCT url FROM images
        WHERE image_type = 'file' AND (path IS NULL OR path = '') AND mirror_key IS NULL
          AND url LIKE 'image:%'
        ORDER BY url
        """)
    /**
     * Unpaged, so every matching key is loaded at once.
     */
    suspend fun fileCoverKeysWithoutFileOrMirror(): List<String>

    /** Attach a mirror to the path-less row for this `image:` key. Returns rows updated. */
    @Query("""
        UPDATE images SET mirror_key = :mirrorKey, mirror_url = :mirrorUrl
        WHERE image_type = 'file' AND (path IS NULL OR path = '') AND url = :imageKey
        """)
    /**
     * There is no mirror_key IS NULL guard here, so a mirror already set on these rows is
     * overwritten.
     */
    suspend fun setMirrorForImageKey(imageKey: String, mirrorKey: String, mirrorUrl: String?): Int

    /** Attach a mirror to the rows for this on-disk artwork path. Returns the rows updated. */
    @Query("UPDATE images SET mirror_key = :mirrorKey, mirror_url = :mirrorUrl WHERE image_type = 'file' AND path = :path")
    suspend fun setMirrorForPath(path: String, mirrorKey: String, mirrorUrl: String?): Int
}
