package com.velnoro.data.sync

import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.domain.artwork.UrlResolver

class EntityStore(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val tagDao: TagDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val albumSourceDao: AlbumSourceDao,
    private val syncMetaDao: SyncMetaDao,
    private val sourceChangeNotifier: SourceChangeNotifier,
    private val fallbackCoverSource: UrlResolver? = null,
) {
    // Nesting depth of active sync batches; while above zero, work is queued
    private var activeCallDepth = 0
    /**
     * Insertion-ordered sets collapse repeated ids and keys, so each is flushed once, in
     * first-queued order.
     */
    private val pendingSourceIds = LinkedHashSet<Long>()
    private val pendingItems = LinkedHashSet<PlaylistRestoreKey>()

    // Lookup caches for sync operations
    private class SyncCaches {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val stringCache = HashMap<String, String>()
    }

    private suspend fun syncImage(payload: ImageSyncPayload) {
        val imageKey = payload.imageKey
        val rawCoverImageUrl = payload.url
        val existing = findOrCreateImage(imageKey, rawCoverImageUrl)
        // Null when no fallbackCoverSource was given, or when the resolver returns null.
        val fallbackUrl = fallbackCoverSource?.resolveUrl(payload.mirrorKey)
        if (existing == null) {
            val entity = ImageResolver.createEntity(imageKey, rawCoverImageUrl, null, payload.imageType, payload.mirrorKey, fallbackUrl)
            insertImage(entity)
            return
        }
        val entity = ImageResolver.updateEntity(
            existing = existing,
            imageKey = imageKey,
            rawCoverImageUrl = rawCoverImageUrl,
            updatedAt = null,
            imageType = payload.imageType,
            sourceMirrorKey = payload.mirrorKey,
            fallbackUrl = fallbackUrl,
        )

        // Skips the write when updateEntity returns an entity equal to the stored one.
        if (entity != existing) insertImage(entity)
    }

    private suspend fun removeTag(
        sourceType: SourceTypeEntity,
        trackSourceId: Long,
        sourceTagId: String,
    ) {
        // Caches are dropped before the delete so a cached lookup cannot return the removed tag.
        resetCaches()
        tagDao.deleteTag(sourceType, trackSourceId, sourceTagId)
        notifySourceChange(trackSourceId)
    }

    private fun isFileImport(sourceType: SourceTypeEntity, sourceTagId: String): Boolean {
        // Both the "file-import:" prefix and a listed source type are required; either alone gives
        // false.
        return sourceTagId.startsWith("file-import:") && sourceType in SUPPORTED_SOURCE_TYPES
    }

    private suspend fun notifySourceChange(sourceId: Long) {
        // Defer notifications while a sync batch is active.
        if (activeCallDepth > 0) {
            pendingSourceIds.add(sourceId)
            return
        }
        sourceChangeNotifier.notifyChange(sourceId)
    }

    // Flushes the queued playlist submissions and source notifications.
    private suspend fun endSyncBatch(syncPlaylists: Boolean) {
        // The queue is copied and cleared before syncing, so items queued during syncPlaylist land
        // in a fresh set instead of changing the one being iterated.
        val items = pendingItems.toList()
        pendingItems.clear()
        // When syncPlaylists is false, the queued items are dropped without being synced.
        if (syncPlaylists) {
            for (item in items) syncPlaylist(item)
        }
        // Notify all queued source changes.
        val sourceIds = pendingSourceIds.toList()
        pendingSourceIds.clear()
        for (sid in sourceIds) {
            sourceChangeNotifier.notifyChange(sid)
        }
    }

    private suspend fun submitItem(item: PlaylistRestoreKey) {
        // Outside a batch the playlist syncs immediately; inside one it waits for endSyncBatch.
        if (activeCallDepth > 0) pendingItems.add(item) else syncPlaylist(item)
    }

    companion object {
        private val SUPPORTED_SOURCE_TYPES = setOf(
            SourceTypeEntity.SPOTIFY,
            SourceTypeEntity.LASTFM,
            SourceTypeEntity.TIDAL,
            SourceTypeEntity.LISTENBRAINZ,
        )
    }
}
