/*
 * Mirrors the rows under a source instance from the Room DAOs into captureOperations, and
 * tombstones sync keys that no longer have a backing row. There are three paths.
 * reconcileLiveTracks compares live sync-meta keys against the collection through EntityCache.
 * captureSourceInstance records everything under one instance. The two syncSourceInstance
 * overloads replay an instance in chunks of 100, reporting progress to a CollectionBatchHandler.
 * Several entry points wrap their work in captureOperations.asReprojection or asSweep, and chunked
 * writes go through inWriteBatch. EntityCache memoizes DAO reads for one pass, so only a new cache
 * sees rows written after it first read them.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.LibraryFolderDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations
import com.velnoro.data.sync.SyncPayloadEncoder
import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.data.sync.SourceIdRanker
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import com.velnoro.data.sync.TagSyncMapper
import com.velnoro.data.sync.TagSyncPayload
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.CrossRefStatus
import kotlin.coroutines.cancellation.CancellationException

// Syncs pending source instances by type, captures single instances by id, and tombstones
// removed instances.
/**
 * Only reads through the DAOs; each row goes to captureOperations as a live row.
 */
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
    internal val captureOperations: CollectionSyncCaptureOperations,
    private val sourceInstanceDao: SourceInstanceDao,
    private val libraryFolderDao: LibraryFolderDao,
    private val tagDao: TagDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao,
    private val albumSourceDao: AlbumSourceDao,
    private val syncMetaDao: SyncMetaDao,
) {

    /**
     * Resolve the instance [id] to its sync key and reconcile.
     * A missing instance, or one with a blank key, is skipped.
     */
    suspend fun syncInstanceById(id: Long) {
        // A missing instance ends the call through the elvis return, with nothing synced.
        val syncKey = sourceInstanceDao.getById(id)?.syncKey ?: return
        if (syncKey.isBlank()) return
        syncInstanceKey(syncKey)
    }

    /**
     * Targeted per-instance collection sync: reconciles live rows
     * against [syncKey] inside a reprojection.
     */
    suspend fun syncInstanceKey(syncKey: String) {
        // The reconcile runs inside captureOperations.asReprojection, so every tombstone it
        // records is recorded within that reprojection.
        captureOperations.asReprojection {
            reconcileLiveTracks(syncKey)
        }
    }

    // Keys missing from the collection are re-checked with a fresh cache before being tombstoned.
    private suspend fun reconcileLiveTracks(syncKey: String) {
        // A blank key returns before any cache is built or any meta key is read, so no key-diff or
        // orphan tombstones are recorded.
        if (syncKey.isBlank()) return
        // One cache serves every supported type in this pass, so each instance, track map and
        // per-instance id set is read from the DAOs at most once.
        val cache = EntityCache()
        for (type in SyncPayloadEncoder.supportedTypes) {
            // All live keys of the type are loaded first, then narrowed to those that
            // SyncPayloadEncoder.matches relates to syncKey.
            val candidates = collectLiveKeys(type)
                .filter { SyncPayloadEncoder.matches(type, it, syncKey) }
            val missing = candidates.filter { !cache.isInCollection(type, it) }
            if (missing.isEmpty()) continue
            // A second, empty cache reads everything from the DAOs again, so a row memoized as
            // absent by the first cache but present now is kept. Only keys missing in both checks
            // are tombstoned.
            val fresh = EntityCache()
            val resurfaced = missing.filter { !fresh.isInCollection(type, it) }
            // resurfaced holds the keys absent in both checks, and each one gets a key-diff
            // tombstone tied to syncKey.
            for (key in resurfaced) {
                captureOperations.recordKeyDiffTombstone(type, key, syncKey)
            }
        }
        // After the per-type pass, every live track key that syncMetaDao reports as having no row
        // is handed to tombstoneTrackIfOrphaned. That query takes no syncKey.
        val orphans = syncMetaDao.liveTrackKeysWithoutRow()
        for (key in orphans) {
            captureOperations.tombstoneTrackIfOrphaned(key)
        }
    }

    /**
     * Every live key for [type], paged by key cursor.
     */
    private suspend fun collectLiveKeys(type: String): List<String> {
        val out = mutableListOf<String>()
        // The cursor starts empty, then becomes the last key of each page and is passed back for
        // the next page.
        var cursor = ""
        while (true) {
            val page = syncMetaDao.liveKeysPage(type, cursor, RECONCILE_PAGE_SIZE)
            // With exactly 1000 keys, pages of 500 and 500 are followed by an empty page, which
            // ends the loop here.
            if (page.isEmpty()) break
            out.addAll(page)
            cursor = page.last()
            // A short page is the last one. For example, 1200 keys arrive as 500, 500 and 200, and
            // the loop stops after the 200 without a fourth query.
            if (page.size < RECONCILE_PAGE_SIZE) break
        }
        return out
    }

    suspend fun syncPendingInstances() {
        // Only the SourceTypeEntity entries accepted by SourceIdRanker.isSupportedEntity are
        // checked.
        SourceTypeEntity.entries.filter { SourceIdRanker.isSupportedEntity(it) }.forEach { type ->
            val prefix = SyncKeys.buildSourceInstanceKey(type.name, "pending")
            // Counts source_instance meta rows whose key starts with the pending instance key
            // built for this type.
            val pending = syncMetaDao.countForEntityTypeWithKeyPrefix("source_instance", prefix)
            // Types with no pending rows are skipped without reading their instances.
            if (pending <= 0L) return@forEach
            val instances = sourceInstanceDao.getByType(type)
            // A sync runs only when at least one instance of the type has a syncKey with a
            // positive rank, and the pending prefix itself is passed as the key to
            // syncInstanceKey.
            if (instances.any { SourceIdRanker.rankId(it.syncKey) > 0 }) {
                syncInstanceKey(prefix)
            }
        }
    }

    suspend fun resolveTombstonedTracks() {
        captureOperations.resolveTombstonedTracks()
    }

    suspend fun captureInstanceById(instanceId: Long) {
        // A missing instance returns without capturing or reconciling anything.
        val instance = sourceInstanceDao.getById(instanceId) ?: return
        // An unsupported type is captured for just this instance. A supported type re-runs
        // reconcileSourceType over every instance of the type, which also tombstones stale keys.
        if (!SourceIdRanker.isSupportedEntity(instance.type)) {
            val syncKey = instance.syncKey
            if (syncKey.isBlank()) return
            captureSourceInstance(syncKey)
            return
        }
        reconcileSourceType(instance.type)
    }

    suspend fun reconcileSourceType(type: SourceTypeEntity) {
        val instances = sourceInstanceDao.getByType(type)
        // Only non-blank keys count as active, and blank-keyed instances are skipped in the
        // capture loop below as well.
        val activeKeys = instances.mapNotNull { it.syncKey }.filter { it.isNotBlank() }.toSet()
        instances.forEach { instance ->
            val syncKey = instance.syncKey
            if (syncKey.isBlank()) return@forEach
            captureSourceInstance(syncKey)
        }

        // The prefix is the type name followed by "|%", and it selects this type's live
        // source_instance keys.
        val prefix = "${type.name}|%"
        // A live key with no current instance is tombstoned with this type. For example, live keys
        // A and B with only A on an instance means B is tombstoned.
        val missingKeys = syncMetaDao.liveKeysWithPrefix("source_instance", prefix).filter { it !in activeKeys }
        missingKeys.forEach { syncKey ->
            captureOperations.recordSourceInstanceTombstoneByKey(syncKey, type)
        }
    }

    // Captures everything recorded under a single source instance, looked up by its sync key.
    suspend fun captureSourceInstance(syncKey: String) {
        // An unknown sync key returns with nothing recorded.
        val sourceInstance = sourceInstanceDao.getBySyncKey(syncKey) ?: return
        // For each track, its tag memberships and playlist positions are recorded before the track
        // row itself.
        sourceTrackDao.getBySourceId(sourceInstance.id).forEach { sourceTrack ->
            sourceTrackTagDao.getBySourceTrackId(sourceTrack.id).forEach { relation ->
                captureOperations.recordMembershipEntity(relation)
            }
            sourceTrackPlaylistPositionDao.getBySourceTrackId(sourceTrack.id).forEach { relation ->
                captureOperations.recordPlaylistPositionEntity(relation)
            }
            captureOperations.recordSourceTrackEntity(sourceTrack)
        }
        // A parent track is captured only when no track from another source still links to it.
        sourceTrackDao.getParentTrackIdsBySourceId(sourceInstance.id).forEach { parentTrackId ->
            val linkedOutsideSource = sourceTrackDao.getByParentTrackId(parentTrackId).count {
                it.sourceId != sourceInstance.id
            }
            if (linkedOutsideSource == 0) {
                captureOperations.recordTrackGraph(parentTrackId)
            }
        }
        // Each tag's memberships and playlist positions, across all tracks, are recorded before
        // the tag row.
        tagDao.getAllTagsForSourceAndInstance(sourceInstance.type, sourceInstance.id).forEach { tag ->
            sourceTrackTagDao.getByTag(tag.tagSource, tag.sourceId, tag.tagIdAtSource).forEach { relation ->
                captureOperations.recordMembershipEntity(relation)
            }
            sourceTrackPlaylistPositionDao.getByPlaylist(tag.tagSource, tag.sourceId, tag.tagIdAtSource).forEach { relation ->
                captureOperations.recordPlaylistPositionEntity(relation)
            }
            captureOperations.recordTagEntity(tag)
        }
        // Snapshot ids are listed first and each one is fetched separately, and a null fetch is
        // skipped.
        snapshotDao.getAllIdsForSource(sourceInstance.id).forEach { snapshotId ->
            snapshotDao.get(sourceInstance.id, snapshotId)?.let {
                captureOperations.recordSnapshotEntity(it)
            }
        }
        libraryFolderDao.getForSource(sourceInstance.type, sourceInstance.id).forEach {
            captureOperations.recordLibraryFolderEntity(it)
        }
        sourceInstanceDefaultTagDao.getDefaultTagIdsForSourceInstance(sourceInstance.id).forEach {
            captureOperations.recordSourceDefaultTag(it)
        }
        albumSourceDao.getBySourceId(sourceInstance.id).forEach {
            captureOperations.recordAlbumSource(it)
        }
        // The instance row is recorded last, after every row beneath it.
        captureOperations.recordSourceInstance(sourceInstance)
    }

    /**
     * Same source sync as syncIfDifferent's first step, but with includeParents set to true.
     */
    suspend fun refreshCollection(syncKey: String) {
        // Runs inside a reprojection and passes includeParents true, so parent track refs are
        // recorded before the source tracks.
        captureOperations.asReprojection {
            syncSourceInstance(
                syncKey = syncKey,
                includeParents = true,
                batchHandler = getDefault(),
            )
        }
    }

    suspend fun syncIfDifferent(
        instanceId: String,
        syncKey: String,
    ) {
        // Both syncs share one reprojection. For example, instanceId "a" with syncKey "b" syncs b
        // and then a, while "b" with "b" syncs only b.
        captureOperations.asReprojection {
            syncSourceInstance(
                syncKey = syncKey,
                includeParents = false,
                batchHandler = getDefault(),
            )
            // The instance key is synced separately only when it is set and differs from the sync key.
            if (instanceId.isNotBlank() && instanceId != syncKey) {
                syncInstanceKey(instanceId)
            }
        }
    }

    internal suspend fun syncSourceInstance(
        syncKey: String,
        includeParents: Boolean = true,
        batchHandler: CollectionBatchHandler = defaultDispatcher,
    ) {
        // A missing instance returns silently with nothing recorded.
        val instance = sourceInstanceDao.getBySyncKey(syncKey) ?: return
        // The instance is recorded with false before the tombstone and Disabled checks, so a found
        // instance is always recorded, even when nothing under it is.
        captureOperations.recordSourceInstance(instance, false)
        if (captureOperations.isSourceInstanceTombstoned(syncKey)) return
        if (instance.status == SourceStatusEntity.Disabled) return

        // A folder's second argument is true exactly when its status string is "Inactive".
        libraryFolderDao.getForSource(instance.type, instance.id).forEachSuspend { folder ->
            captureOperations.recordLibraryFolderEntity(folder, folder.status == "Inactive")
        }
        sourceInstanceDefaultTagDao.getDefaultTagIdsForSourceInstance(instance.id).forEachSuspend { defaultTagId ->
            captureOperations.recordSourceDefaultTag(defaultTagId)
        }

        // Tags are recorded with false, and their memberships and positions with false and true.
        tagDao.getAllTagsForSourceAndInstance(instance.type, instance.id).forEach { tag ->
            captureOperations.recordTagEntity(tag, false)
            sourceTrackTagDao.getByTag(tag.tagSource, tag.sourceId, tag.tagIdAtSource).forEachSuspend { row ->
                captureOperations.recordMembershipEntity(row, false, true)
            }
            sourceTrackPlaylistPositionDao.getByPlaylist(tag.tagSource, tag.sourceId, tag.tagIdAtSource).forEachSuspend { row ->
                captureOperations.recordPlaylistPositionEntity(row, false, true)
            }
        }

        snapshotDao.getAllIdsForSource(instance.id).forEachSuspend { snapshotId ->
            snapshotDao.get(instance.id, snapshotId)?.let { captureOperations.recordSnapshotEntity(it, false) }
        }

        // With includeParents false, no parent ids are read, and the progress total counts only
        // tracks.
        val parentIds = if (includeParents) sourceTrackDao.getParentTrackIdsBySourceId(instance.id) else emptyList()
        val tracks = sourceTrackDao.getBySourceId(instance.id)
        // The total counts items, not chunks. For example, 150 parents and 230 tracks report 100,
        // 150, 250, 350 and then 380 out of 380.
        val totalBatches = parentIds.size + tracks.size
        var currentBatch = 0

        // Each chunk of up to 100 is written in its own inWriteBatch before progress is reported.
        parentIds.chunked(100).forEach { batch ->
            captureOperations.inWriteBatch { recordTrackRefChunk(batch) }
            currentBatch += batch.size
            batchHandler.applyBatch(currentBatch, totalBatches)
        }

        // Tracks follow the parents, and currentBatch keeps counting from where the parents
        // stopped.
        tracks.chunked(100).forEach { batch ->
            captureOperations.inWriteBatch { recordTrackChunk(batch) }
            currentBatch += batch.size
            batchHandler.applyBatch(currentBatch, totalBatches)
        }

        // Album sources are recorded after every track chunk has been written.
        albumSourceDao.getBySourceId(instance.id).forEachSuspend { captureOperations.recordAlbumSource(it, false) }
    }

    suspend fun sweepGap(
        gap: SourceGap,
        batchHandler: CollectionBatchHandler,
        shouldStop: () -> Boolean,
    ): Boolean = captureOperations.asSweep {
        // Only MissingSourceTracks gaps do work. Any other gap reports true at once.
        if (gap is SourceGap.MissingSourceTracks) {
            syncSourceInstance(gap, batchHandler, shouldStop)
        } else {
            true
        }
    }

    internal suspend fun syncSourceInstance(
        gap: SourceGap.MissingSourceTracks,
        batchHandler: CollectionBatchHandler,
        shouldStop: () -> Boolean,
    ): Boolean {
        // A missing, disabled or tombstoned source returns true, which is what a fully processed
        // gap also returns.
        val source = sourceInstanceDao.getBySyncKey(gap.sourceInstanceSyncKey) ?: return true
        if (source.status == SourceStatusEntity.Disabled) return true
        if (captureOperations.isSourceInstanceTombstoned(gap.sourceInstanceSyncKey)) return true

        var processed = 0
        var complete = true
        val missingSourceTrackAlbumIds = mutableSetOf<Long>()
        for (trackIds in gap.sourceTrackIds.chunked(100)) {
            // Once at least one batch has been written, stop early when asked to.
            if (processed > 0 && shouldStop()) {
                // shouldStop is checked only after a chunk has been written, so a call with any
                // ids writes at least one chunk. complete set to false tells the caller the gap is
                // unfinished.
                complete = false
                break
            }

            captureOperations.inWriteBatch {
                // Ids with no row simply yield fewer entities, and nothing is recorded for them.
                val sourceTracks = sourceTrackDao.getByIds(trackIds)
                sourceTracks.forEach { sourceTrack ->
                    captureOperations.recordTrackGraph(sourceTrack.parentTrackId, false)
                    sourceTrackTagDao.getBySourceTrackId(sourceTrack.id).forEach { membership ->
                        captureOperations.recordMembershipEntity(
                            entity = membership,
                            tagRecorded = true,
                        )
                    }
                    sourceTrackPlaylistPositionDao.getBySourceTrackId(sourceTrack.id).forEach { position ->
                        captureOperations.recordPlaylistPositionEntity(
                            entity = position,
                            tagRecorded = true,
                        )
                    }
                    // Album ids are collected across chunks so their album sources can be recorded
                    // once, after the loop.
                    sourceTrack.albumId?.let(missingSourceTrackAlbumIds::add)
                }
            }

            processed += trackIds.size
            // Progress counts ids, not rows found. For example, 250 ids report 100, 200 and 250
            // out of 250.
            batchHandler.applyBatch(processed, gap.sourceTrackIds.size)
        }
        // This also runs after an early stop, but then it covers only albums of the chunks already
        // processed.
        if (missingSourceTrackAlbumIds.isNotEmpty()) {
            val albumSources = albumSourceDao.getBySourceId(source.id)
                .filter { albumSource -> albumSource.albumId in missingSourceTrackAlbumIds }
            forEachItem(albumSources) { albumSource ->
                captureOperations.recordAlbumSource(
                    entity = albumSource,
                )
            }
        }
        return complete
    }

    private suspend fun recordTrackRefChunk(ids: List<Long>) = RecordTracksLoop(ids, this).run()

    private suspend fun recordTrackChunk(entities: List<SourceTrackEntity>) = RecordSourcesLoop(entities, this).run()

    /**
     * Runs action on each item in order. An empty list opens no write batch.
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

    suspend fun hasPendingChanges(): Boolean {
        // Returns whether reconcileTagVisibility updated any tag, with the updates made inside a
        // reprojection.
        return captureOperations.asReprojection {
            reconcileTagVisibility()
        }
    }

    private suspend fun reconcileTagVisibility(): Boolean {
        var changed = false
        tagDao.getAllTags().forEach { tag ->
            val hasExplicitDefaultsAndListing = !tag.visibility.isNullOrBlank() && !tag.platformListKind.isNullOrBlank()
            val isSystemOnly = tag.type.equals("Incognito", ignoreCase = true)

            if (hasExplicitDefaultsAndListing || isSystemOnly) return@forEach

            val payload = TagSyncPayload(
                tagSource = tag.tagSource.name,
                sourceInstanceSyncKey = "",
                tagIdAtSource = tag.tagIdAtSource,
                name = tag.name,
                type = tag.type,
                comments = tag.comments,
                status = tag.status.name,
                parentFolderIdAtSource = tag.parentFolderIdAtSource
            )

            // name is given the tag's tagIdAtSource rather than tag.name, and existing is the
            // stored tag.
            val effectiveSettings = TagSyncMapper.resolveSettings(
                payload = payload,
                sourceType = tag.tagSource,
                name = tag.tagIdAtSource,
                existing = tag
            )

            val reconciledTag = TagSyncMapper.applySettings(tag, effectiveSettings)
            // Every tag that reaches this point is written back and sets changed, even if the
            // applied settings match the stored ones.
            tagDao.updateTag(reconciledTag)
            changed = true
        }
        return changed
    }

    private inner class EntityCache {

        /**
         * Holds the result of each getBySyncKey, including null, keyed by sync key.
         */
        private val instancesBySyncKey = mutableMapOf<String, SourceInstanceEntity?>()
        /**
         * Maps a source type and instance id to that instance's tagIdAtSource values, and is used
         * for "tag" keys.
         */
        private val syncKeysByInstance = mutableMapOf<Pair<SourceTypeEntity, Long>, MutableSet<String>>()
        /**
         * Snapshot ids per instance id, loaded once per instance.
         */
        private val snapshotIdsByInstance = mutableMapOf<Long, Set<String>>()
        /**
         * folderIdAtSource values per instance id.
         */
        private val folderIdsByInstance = mutableMapOf<Long, MutableSet<String>>()
        /**
         * Default tags per instance id, stored as tag source name and tagIdAtSource pairs.
         */
        private val defaultTagsByInstance = mutableMapOf<Long, MutableSet<Pair<String, String>>>()
        /**
         * Memberships for one tag, grouped by source track id, keyed by the tag's type, instance
         * id and tagIdAtSource.
         */
        private val tagsByInstanceKey = mutableMapOf<Triple<SourceTypeEntity, Long, String>, Map<Long, List<SourceTrackTagEntity>>>()
        /**
         * Playlist positions of any status, grouped by source track id, with the same key as
         * tagsByInstanceKey.
         */
        private val playlistPositionsByInstanceKey = mutableMapOf<Triple<SourceTypeEntity, Long, String>, Map<Long, List<SourceTrackPlaylistPositionEntity>>>()
        /**
         * albumIdAtSource values gathered across every instance of a source type.
         */
        private val albumIdsByType = mutableMapOf<SourceTypeEntity, MutableSet<String>>()

        /**
         * Parses the key by its type, finds the owning instance or track, and checks membership in
         * a memoized set. An unknown type returns false, and an unresolvable owner also returns
         * false.
         */
        suspend fun isInCollection(type: String, key: String): Boolean {
            return try {
                when (type) {
                    "source_instance" -> findInstance(key) != null
                    "snapshot" -> {
                        val snapshotKey = SyncKeys.parseTagKey(key)
                        val instance = findInstance(snapshotKey.instanceSyncKey) ?: return false
                        // The first snapshot key of an instance loads all its snapshot ids, and
                        // later keys reuse them.
                        val instanceIds = snapshotIdsByInstance.getOrPut(instance.id) {
                            snapshotDao.getAllIdsForSource(instance.id).toSet()
                        }
                        snapshotKey.tagIdAtSource in instanceIds
                    }
                    "tag" -> {
                        val tagKey = SyncKeys.parseTagKey(key)
                        val instance = findInstance(tagKey.instanceSyncKey) ?: return false
                        // valueOf throws on a name that is not a SourceTypeEntity constant. The
                        // catch below turns that into true, so the key is kept.
                        val sourceType = SourceTypeEntity.valueOf(tagKey.tagSource)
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
                        val instanceKey = resolveInstanceKey(tagSyncKey) ?: return false
                        val byTrack = tagsByInstanceKey.getOrPut(instanceKey) {
                            sourceTrackTagDao.getByTag(
                                instanceKey.first, instanceKey.second, instanceKey.third
                            ).groupBy { it.sourceTrackId }
                        }
                        // A pending-removal membership counts as present only if
                        // captureOperations.isSyncedPendingRemoval says so, while any other status
                        // counts outright.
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
                            sourceTrackPlaylistPositionDao.getAnyStatusByPlaylist(
                                instanceKey.first, instanceKey.second, instanceKey.third
                            ).groupBy { it.sourceTrackId }
                        }
                        // A position matches only when the parsed position string equals the
                        // stored position and, for pending removal, isSyncedPendingRemoval agrees.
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
                        // An unknown source type name throws here, and the catch below turns that
                        // into true.
                        val sourceTypeEnum = SourceTypeEntity.valueOf(albumKey.sourceType)
                        val albumIds = albumIdsByType.getOrPut(sourceTypeEnum) {
                            // Reads album sources for every instance of the type, so the first
                            // album key of a type may issue one DAO call per instance.
                            sourceInstanceDao.getByType(sourceTypeEnum)
                                .flatMap { albumSourceDao.getBySourceId(it.id) }
                                .mapTo(mutableSetOf()) { it.albumIdAtSource }
                        }
                        albumKey.albumIdAtSource in albumIds
                    }
                    else -> false
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still cancels, because the Throwable
                // catch below would otherwise absorb it.
                throw e
            } catch (e: Throwable) {
                // Any other failure, such as a parse error or an unknown enum name, counts as
                // present, so that key is not tombstoned.
                true
            }
        }
        /**
         * For each instance id, maps idAtSource to the source track, holding only tracks whose
         * sourceType matches the instance type.
         */
        private val tracksBySourceId = mutableMapOf<Long, Map<String, SourceTrackEntity>>()

        private suspend fun findInstance(syncKey: String): SourceInstanceEntity? {
            val cached = instancesBySyncKey[syncKey]
            // A null stored for a key fails this check, so a key that was not found is queried
            // again on every call.
            if (cached != null) {
                return cached
            }
            val entity = sourceInstanceDao.getBySyncKey(syncKey)
            instancesBySyncKey[syncKey] = entity
            return entity
        }

        private suspend fun findTrack(syncKey: String): SourceTrackEntity? {
            val parts = SyncKeys.parseSourceTrackKey(syncKey)
            val instance = findInstance(parts.instanceSyncKey) ?: return null
            // Once an instance's map exists, lookups skip the DAO, even for ids that were absent.
            val trackMap = tracksBySourceId[instance.id]
            if (trackMap != null) {
                return trackMap[parts.idAtSource]
            }
            val tracks = sourceTrackDao.getBySourceId(instance.id)
                .filter { it.sourceType == instance.type }
            // If two tracks share an idAtSource, associateBy keeps the later one.
            val newMap = tracks.associateBy { it.idAtSource }
            tracksBySourceId[instance.id] = newMap
            return newMap[parts.idAtSource]
        }

        private suspend fun resolveInstanceKey(syncKey: String): Triple<SourceTypeEntity, Long, String>? {
            val parts = SyncKeys.parseTagKey(syncKey)
            val instance = findInstance(parts.instanceSyncKey) ?: return null
            // Throws on an unknown tagSource name, which isInCollection catches and treats as
            // present.
            val type = SourceTypeEntity.valueOf(parts.tagSource)
            return Triple(type, instance.id, parts.tagIdAtSource)
        }
    }

    private companion object {

        /**
         * Returns the shared defaultDispatcher, which supplies the batchHandler argument in
         * refreshCollection and syncIfDifferent.
         */
        fun getDefault(): CollectionBatchHandler = defaultDispatcher

        /**
         * Page size for liveKeysPage in collectLiveKeys, and the threshold for detecting the last,
         * short page.
         */
        private const val RECONCILE_PAGE_SIZE = 500

        /**
         * Holds the single shared no-op handler, and getDefault always returns it.
         */
        private val defaultDispatcher: CollectionBatchHandler = NoOpStep

        /**
         * A handler whose lambda ignores both progress values.
         */
        val noOpBatchHandler: CollectionBatchHandler = CollectionBatchHandler { _, _ -> }
    }
}
