package com.velnoro.domain.sync.collection

import com.velnoro.data.sync.TagSyncMapper
import com.velnoro.data.sync.TagSyncPayload
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.LibraryFolderDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations

class CollectionSyncer(
    private val captureOperations: CollectionSyncCaptureOperations,
    private val sourceInstanceDao: SourceInstanceDao,
    private val libraryFolderDao: LibraryFolderDao,
    private val tagDao: TagDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao,
    private val albumSourceDao: AlbumSourceDao
) {
    private companion object {
        val defaultDispatcher: CollectionBatchHandler = NoOpStep
    }

    /**
     * Actions run in list order, each chunk of up to 100 in its own write batch: 250 entities give
     * batches of 100, 100 and 50. An empty list opens no batch.
     */
    private suspend fun <T> applyChunked(
        entities: List<T>,
        action: suspend (T) -> Unit
    ) {
        // Each chunk of 100 items is written in its own batch.
        entities.chunked(100).forEach { chunk ->
            captureOperations.inWriteBatch {
                chunk.forEach { action(it) }
            }
        }
    }

    /**
     * Returns true when reconcileTagVisibility rewrote at least one tag; with no tags, or all
     * skipped, it returns false.
     */
    suspend fun hasPendingChanges(): Boolean {
        return captureOperations.asReprojection {
            reconcileTagVisibility()
        }
    }

    private suspend fun reconcileTagVisibility(): Boolean {
        var changed = false
        tagDao.getAllTags().forEach { tag ->
            val hasExplicitDefaultsAndListing = !tag.visibility.isNullOrBlank() && !tag.platformListKind.isNullOrBlank()
            val isSystemOnly = tag.type.equals("Incognito", ignoreCase = true)

            // Tags with both visibility and a platform list kind set, or of type Incognito
            // (matched ignoring case), are left untouched.
            if (hasExplicitDefaultsAndListing || isSystemOnly) return@forEach

            val payload = TagSyncPayload(
                tagSource = tag.tagSource.name,
                sourceInstanceId = "",
                tagIdAtSource = tag.tagIdAtSource,
                description = tag.name,
                color = tag.type,
                notes = tag.comments,
                status = tag.status.name,
                folderIdAtSource = tag.parentFolderIdAtSource
            )

            // Settings are resolved against the stored tag so its existing values are available to
            // the mapper.
            val effectiveSettings = TagSyncMapper.resolveSettings(
                payload = payload,
                source = tag.tagSource,
                sourceInstanceId = tag.tagIdAtSource,
                existingTag = tag
            )

            val reconciledTag = TagSyncMapper.applySettings(tag, effectiveSettings)
            tagDao.updateTag(reconciledTag)
            // This counts as a change whenever a tag reaches here, even if the applied settings
            // equal the stored ones.
            changed = true
        }
        return changed
    }

    /**
     * Lookup maps keyed by sync key, source id, instance or source type; each is filled and read
     * only through this inner class.
     */
    private inner class EntityCache {
        private val instancesBySyncKey = mutableMapOf<String, SourceInstanceEntity>()
        private val tracksBySourceId = mutableMapOf<Long, MutableMap<String, SourceTrackEntity>>()
        private val syncKeysByInstance = mutableMapOf<Pair<SourceTypeEntity, Long>, MutableSet<String>>()
        private val snapshotIdsByInstance = mutableMapOf<Long, MutableSet<String>>()
        private val folderIdsByInstance = mutableMapOf<Long, MutableSet<String>>()
        private val defaultTagsByInstance = mutableMapOf<Long, MutableSet<Pair<String, String>>>()
        private val tagsByInstanceKey = mutableMapOf<Triple<SourceTypeEntity, Long, String>, MutableMap<Long, MutableList<SourceTrackTagEntity>>>()
        private val playlistPositionsByInstanceKey = mutableMapOf<Triple<SourceTypeEntity, Long, String>, MutableMap<Long, MutableList<SourceTrackPlaylistPositionEntity>>>()
        private val albumIdsByType = mutableMapOf<SourceTypeEntity, MutableSet<String>>()
    }

}
