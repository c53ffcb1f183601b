package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations

// Part of the CollectionSyncer class: its companion object, the daos it is built with, and
// the entity cache whose membership check decides whether a sync key is present in the
// collection. The other parts hold the remaining members.
// Used here, declared in other parts:
//   private val sourceInstanceDao: SourceInstanceDao
//   private val libraryFolderDao: LibraryFolderDao
//   EntityCache: suspend fun findInstance(syncKey: String): SourceInstanceEntity?
//   EntityCache: suspend fun findTrack(syncKey: String): SourceTrackEntity?
//   EntityCache: suspend fun resolveInstanceKey(tagKey: String): Triple<SourceTypeEntity, Long, String>?
class CollectionSyncer(
    private val captureOperations: CollectionSyncCaptureOperations,
    private val tagDao: TagDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao,
    private val albumSourceDao: AlbumSourceDao,
    private val syncMetaDao: SyncMetaDao,
) {
    private companion object {
        /**
         * Holds the single shared CollectionSyncDiffer, and getDefault always returns it.
         */
        private val defaultDispatcher: CollectionUseCase = CollectionSyncDiffer

        fun getDefault(): CollectionUseCase = defaultDispatcher
    }

    /**
     * Memoizes per-instance and per-type lookups so checking many keys costs one DAO query per
     * instance, type or tag. Entries are filled on first use and never refreshed, so rows changed
     * later in this cache's life are not seen.
     */
    private inner class EntityCache {
        private val instancesBySyncKey = mutableMapOf<String, SourceInstanceEntity>()
        private val syncKeysByInstance = mutableMapOf<Pair<SourceTypeEntity, Long>, MutableSet<String>>()
        private val snapshotIdsByInstance = mutableMapOf<Long, Set<String>>()
        private val folderIdsByInstance = mutableMapOf<Long, MutableSet<String>>()
        private val defaultTagsByInstance = mutableMapOf<Long, MutableSet<Pair<String, String>>>()
        private val tagsByInstanceKey =
            mutableMapOf<Triple<SourceTypeEntity, Long, String>, Map<Long, List<SourceTrackTagEntity>>>()
        private val playlistPositionsByInstanceKey =
            mutableMapOf<Triple<SourceTypeEntity, Long, String>, Map<Long, List<SourceTrackPlaylistPositionEntity>>>()
        private val albumIdsByType = mutableMapOf<SourceTypeEntity, MutableSet<String>>()

        suspend fun isInCollection(type: String, key: String): Boolean {
            return try {
                // Unrecognized entity types are treated as not in the collection.
                when (type) {
                    "source_instance" -> findInstance(key) != null
                    "snapshot" -> {
                        val snapshotKey = SyncKeys.parseTagKey(key)
                        // An unknown instance means none of its snapshots can be present.
                        val instance = findInstance(snapshotKey.instanceSyncKey) ?: return false
                        val instanceIds = snapshotIdsByInstance.getOrPut(instance.id) {
                            snapshotDao.getAllIdsForSource(instance.id).toSet()
                        }
                        snapshotKey.tagIdAtSource in instanceIds
                    }
                    "tag" -> {
                        val tagKey = SyncKeys.parseTagKey(key)
                        val instance = findInstance(tagKey.instanceSyncKey) ?: return false
                        // valueOf throws on a name that is not a SourceTypeEntity constant. The
                        // catch below turns that into false.
                        val sourceType = SourceTypeEntity.valueOf(tagKey.tagSource)
                        // Cached per (source type, instance id) pair, so the same instance can
                        // hold separate tag sets for different tag sources.
                        val tagKeys = syncKeysByInstance.getOrPut(sourceType to instance.id) {
                            tagDao.getAllTagsForSourceAndInstance(sourceType, instance.id)
                                .mapTo(mutableSetOf()) { it.tagIdAtSource }
                        }
                        tagKey.tagIdAtSource in tagKeys
                    }
                    "source_track" -> findTrack(key) != null
                    "tag_membership" -> {
                        val (trackSyncKey, tagSyncKey) = SyncKeys.parseTagMembershipKey(key)
                        val track = findTrack(trackSyncKey) ?: return false
                        // If the tag key cannot be resolved to an instance, the membership is
                        // reported absent.
                        val instanceKey = resolveInstanceKey(tagSyncKey) ?: return false
                        val byTrack = tagsByInstanceKey.getOrPut(instanceKey) {
                            sourceTrackTagDao.getByTag(
                                instanceKey.first, instanceKey.second, instanceKey.third
                            ).groupBy { it.sourceTrackId }
                        }
                        // A cross-ref marked PENDING_REMOVAL still counts as present only while
                        // captureOperations.isSyncedPendingRemoval says so. Any other status
                        // counts as present.
                        byTrack[track.id].orEmpty().any { entity ->
                            if (entity.status == CrossRefStatus.PENDING_REMOVAL) {
                                captureOperations.isSyncedPendingRemoval(entity)
                            } else {
                                true
                            }
                        }
                    }
                    "playlist_position" -> {
                        val (trackSyncKey, tagSyncKey, position) = SyncKeys.parsePlaylistPositionKey(key)
                        val track = findTrack(trackSyncKey) ?: return false
                        val instanceKey = resolveInstanceKey(tagSyncKey) ?: return false
                        val byTrack = playlistPositionsByInstanceKey.getOrPut(instanceKey) {
                            // Rows of every status are loaded here. The status filter is applied
                            // per row below.
                            sourceTrackPlaylistPositionDao.getAnyStatusByPlaylist(
                                instanceKey.first, instanceKey.second, instanceKey.third
                            ).groupBy { it.sourceTrackId }
                        }
                        // Both the position and the status rule must hold. A track at the same
                        // playlist but another position is not a match.
                        byTrack[track.id].orEmpty().any { entity ->
                            entity.position == position.toInt() && (
                                    if (entity.status == CrossRefStatus.PENDING_REMOVAL) {
                                        captureOperations.isSyncedPendingRemoval(entity)
                                    } else {
                                        true
                                    })
                        }
                    }
                    "library_folder" -> {
                        val folderKey = SyncKeys.parseLibraryFolderKey(key)
                        val instance = findInstance(folderKey.instanceSyncKey) ?: return false
                        val folderIds = folderIdsByInstance.getOrPut(instance.id) {
                            libraryFolderDao.getForSource(instance.type, instance.id)
                                .mapTo(mutableSetOf()) { it.folderIdAtSource }
                        }
                        folderKey.folderIdAtSource in folderIds
                    }
                    "source_default_tag" -> {
                        val (instanceSyncKey, tagSyncKey) = SyncKeys.parseSourceDefaultTagKey(key)
                        val instance = findInstance(instanceSyncKey) ?: return false
                        val tagKey = SyncKeys.parseTagKey(tagSyncKey)
                        val defaultTags = defaultTagsByInstance.getOrPut(instance.id) {
                            sourceInstanceDefaultTagDao.getDefaultTagIdsForSourceInstance(instance.id)
                                .mapTo(mutableSetOf()) { it.tagSource.name to it.tagIdAtSource }
                        }
                        (tagKey.tagSource to tagKey.tagIdAtSource) in defaultTags
                    }
                    "album_source" -> {
                        val albumKey = SyncKeys.parseAlbumSourceKey(key)
                        val sourceTypeEnum = SourceTypeEntity.valueOf(albumKey.sourceType)
                        val albumIds = albumIdsByType.getOrPut(sourceTypeEnum) {
                            // Album ids from every instance of this source type are pooled, so an
                            // id held by any one of those instances counts as present.
                            sourceInstanceDao.getByType(sourceTypeEnum)
                                .flatMap { albumSourceDao.getBySourceId(it.id) }
                                .mapTo(mutableSetOf()) { it.albumIdAtSource }
                        }
                        albumKey.albumIdAtSource in albumIds
                    }
                    else -> false
                }
            } catch (e: Throwable) {
                false
            }
        }
    }
}
