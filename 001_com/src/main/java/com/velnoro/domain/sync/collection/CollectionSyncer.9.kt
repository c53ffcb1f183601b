package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.LibraryFolderDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations

/**
 * Pulls the collection domain's sync batches into the local Room tables, using the DAOs and
 * capture operations passed in here.
 */
class CollectionSyncer(
    private val graphReader: SyncGraphReader,
    private val captureOperations: CollectionSyncCaptureOperations,
    private val libraryFolderDao: LibraryFolderDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val sourceTrackDao: SourceTrackDao,
    private val tagDao: TagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val snapshotDao: SnapshotDao,
    private val sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao,
    private val albumSourceDao: AlbumSourceDao,
    private val p3Dispatchers: P3Dispatchers
) {
    private companion object {
        /**
         * Each handler call builds a new syncer from the context, so no syncer state carries over
         * from one call to the next.
         */
        val default = CollectionBatchHandler(
            domain = "collection",
            expectedBatchCount = 6
        ) { batches, context ->
            CollectionSyncer(
                graphReader = context.graphReader,
                captureOperations = context.collectionCaptureOperations,
                libraryFolderDao = context.libraryFolderDao,
                sourceInstanceDao = context.sourceInstanceDao,
                sourceTrackDao = context.sourceTrackDao,
                tagDao = context.tagDao,
                sourceTrackPlaylistPositionDao = context.sourceTrackPlaylistPositionDao,
                snapshotDao = context.snapshotDao,
                sourceInstanceDefaultTagDao = context.sourceInstanceDefaultTagDao,
                albumSourceDao = context.albumSourceDao,
                p3Dispatchers = context.p3Dispatchers
            ).pull(batches)
        }
    }

    // Caches entities resolved from sync keys.
    private inner class EntityCache {
        /**
         * A stored null is treated the same as an absent entry, so a key with no instance goes
         * back to the DAO on every lookup.
         */
        private val instancesBySyncKey = mutableMapOf<String, SourceInstanceEntity?>()
        private val tracksBySourceId = mutableMapOf<Long, Map<String, SourceTrackEntity>>()
        private val syncKeysByInstance = mutableMapOf<Pair<SourceTypeEntity, Long>, MutableSet<String>>()
        private val folderIdsByInstance = mutableMapOf<Long, MutableSet<String>>()
        private val defaultTagsByInstance = mutableMapOf<Long, MutableSet<Pair<String, String>>>()
        private val tagsByInstanceKey = mutableMapOf<Triple<SourceTypeEntity, Long, String>, MutableMap<Long, MutableList<SourceTrackTagEntity>>>()
        private val playlistPositionsByInstanceKey = mutableMapOf<Triple<SourceTypeEntity, Long, String>, MutableMap<Long, MutableList<SourceTrackPlaylistPositionEntity>>>()
        private val albumIdsByType = mutableMapOf<SourceTypeEntity, MutableSet<String>>()

        private suspend fun findInstance(syncKey: String): SourceInstanceEntity? {
            val cached = instancesBySyncKey[syncKey]
            if (cached != null) {
                return cached
            }
            val entity = sourceInstanceDao.getBySyncKey(syncKey)
            instancesBySyncKey[syncKey] = entity
            return entity
        }

        /**
         * The first lookup for an instance loads all of its tracks at once. Later lookups are
         * answered from the map, and a missing id returns null without another query.
         */
        private suspend fun findTrack(syncKey: String): SourceTrackEntity? {
            val parts = SyncKeys.Instance.parseSourceTrackKey(syncKey)
            val instance = findInstance(parts.instanceSyncKey) ?: return null
            val trackMap = tracksBySourceId[instance.id]
            if (trackMap != null) {
                return trackMap[parts.idAtSource]
            }
            val tracks = sourceTrackDao.getBySourceId(instance.id)
                .filter { it.sourceType == instance.type }
            // If two tracks share an idAtSource, the last one in the list wins.
            val newMap = tracks.associateBy { it.idAtSource }
            tracksBySourceId[instance.id] = newMap
            return newMap[parts.idAtSource]
        }

        private suspend fun resolveInstanceKey(syncKey: String): Triple<SourceTypeEntity, Long, String>? {
            val parts = SyncKeys.Instance.parseTagKey(syncKey)
            val instance = findInstance(parts.instanceSyncKey) ?: return null
            // valueOf throws IllegalArgumentException when tagSource is not an exact
            // SourceTypeEntity name. An unknown instance returns null before this line is reached.
            val type = SourceTypeEntity.valueOf(parts.tagSource)
            return Triple(type, instance.id, parts.tagIdAtSource)
        }
    }
}
