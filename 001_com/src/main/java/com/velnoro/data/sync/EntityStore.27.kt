package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.AlbumEntity
import com.velnoro.p3.data.room.entities.ImageEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TagStatus
import com.velnoro.app.domain.sync.TagSnapshot
import java.util.HashMap

internal class EntityStore(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val tagDao: TagDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val albumDao: AlbumDao,
    private val albumSourceDao: AlbumSourceDao,
    private val genreDao: GenreDao,
    private val imageDao: ImageDao,
) {
    // While non-zero, image lookups go through imageCache.
    private var batchDepth: Int = 0
    /**
     * Created on the first image lookup made inside a batch.
     */
    private var imageCache: ImageResolver.ImageCache? = null

    private class LookupCache {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        /**
         * Keyed by source type, tag id and source instance key, the same three values findTag
         * takes.
         */
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val resolvedKeys = HashMap<String, String>()
    }

    private companion object

    private suspend fun upsertAlbum(sourceKey: String, name: String): AlbumEntity {
        val syncId = resolveUniqueKey(sourceKey)
        val existing = albumDao.getAlbumBySyncId(syncId)
        if (existing != null) {
            // A blank new name keeps the stored name, and a blank stored name falls back to
            // syncId. For example, name "" with a stored "Rock" gives "Rock", which matches the
            // stored name, so nothing is written.
            val update = name.ifBlank { existing.name.ifBlank { syncId } }
            // Skips the update when the name would be blank or is unchanged.
            if (update.isBlank() || update == existing.name) return existing
            val updated = existing.copy(name = update)
            albumDao.updateAlbum(updated)
            return updated
        }
        val inserted = albumDao.insertAlbum(
            AlbumEntity(
                0L,
                syncId,
                name.ifBlank { syncId },
                null,
            )
        )
        // Reads the row back by the returned id first, then by syncId, and fails only if neither
        // finds it.
        return albumDao.getAlbumById(inserted)
            ?: albumDao.getAlbumBySyncId(syncId)
            ?: error("Inserted album $syncId was not found")
    }

    private suspend fun upsertPlaylistTag(
        sourceType: SourceTypeEntity,
        tagId: Long,
        sourceInstanceKey: String,
        snapshot: TagSnapshot,
    ) {
        // A null or blank tag name writes nothing.
        val tagName = snapshot.tagName?.takeIf { it.isNotBlank() } ?: return
        val existing = findTag(sourceType, tagId, sourceInstanceKey)
        if (existing != null) {
            // An active tag with the same name needs no write, so the caches are kept.
            if (existing.name == tagName && existing.status == TagStatus.ACTIVE) return
            // Reset before the write, since the tag row is about to change.
            resetCaches()
            tagDao.updateTag(
                existing.copy(
                    name = tagName,
                    status = TagStatus.ACTIVE,
                )
            )
            return
        }
        resetCaches()
        tagDao.insertTag(
            TagEntity(
                sourceType = sourceType,
                tagId = tagId,
                sourceInstanceKey = sourceInstanceKey,
                name = tagName,
                tagTypeName = "Playlist",
                description = null,
                status = TagStatus.ACTIVE,
            )
        )
    }

    /** Get the cover image id, inserting a stub if it's unknown. */
    private suspend fun getOrCreateCoverImageId(coverArt: String): Long {
        val existing = findOrCreateImage(coverArt, null)
        if (existing != null) return existing.imageId
        // Insert a stub.
        val resolved = ImageResolver.fromSource(coverArt)
        val inserted = insertImage(resolved)
        if (inserted > 0) return inserted
        // The insert returned no row id: look the image up again.
        return findOrCreateImage(coverArt, null)?.imageId
            ?: error("Inserted cover image stub $coverArt was not found")
    }

    // Outside a batch images are looked up directly; inside one through a lazily created cache.
    private suspend fun findOrCreateImage(key: String, altKey: String?): ImageEntity? {
        if (batchDepth == 0) {
            return ImageResolver.findImage(imageDao, key, altKey)
        }
        // Built lazily, so a batch that does no image lookups never creates it.
        val cache = imageCache ?: ImageResolver.ImageCache(imageDao).also { imageCache = it }
        return cache.find(key, altKey)
    }

    private suspend fun insertImage(image: ImageEntity): Long {
        val id = imageDao.insertImage(image)
        // Only positive ids are cached, stored with the new id so later cached lookups return the
        // inserted row.
        if (id > 0L) {
            imageCache?.put(image.copy(imageId = id))
        }
        return id
    }

}
