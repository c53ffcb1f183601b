package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.operations.SourceVisibilityWriter
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.domain.sync.collection.TrackSyncMerger

class EntityStore(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val albumDao: AlbumDao,
    private val collectionSource: TrackSyncMerger,
    private val syncMetaDao: SyncMetaDao,
    private val sourceVisibilityWriter: SourceVisibilityWriter
) {

    private class SyncCaches {
        val sourceInstances: HashMap<String, SourceInstanceEntity> = HashMap()
        val tags: HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity> = HashMap()
        val strings: HashMap<String, String> = HashMap()
    }

    private companion object

    /**
     * As a set, the same track id queued twice is purged once.
     */
    private val pendingTrackIds = mutableSetOf<Long>()

    private suspend fun syncTrack(trackId: Long, instanceId: String, sourceType: SourceTypeEntity) {
        // Tangle tracks are never queued for the merger.
        if (sourceType == SourceTypeEntity.Tangle) return
        val track = trackDao.getTrackById(trackId) ?: return
        val meta = syncMetaDao.find("track", track.syncId)
        // Tombstoned tracks are not queued; a missing meta row counts as not deleted.
        if (meta?.deleted == true) return
        // Queued for the collection merger
        collectionSource.queueAliasPair(track.syncId, instanceId)
    }

    /**
     * Process pending track work. Returns true if any
     * observable work was performed.
     */
    suspend fun processPendingTracks(): Boolean {
        val purged = purgePendingTracks()
        // processPendingPairs sits on the left of || so it always runs; with purged first, a true
        // purge would short-circuit and skip the pending pairs.
        return collectionSource.processPendingPairs() || purged
    }

    private suspend fun purgePendingTracks(): Boolean {
        if (pendingTrackIds.isEmpty()) return false
        var purged = false

        // The ids are copied and the set cleared before the loop, so ids added while the loop
        // suspends stay queued for the next pass instead of being dropped.
        val ids = pendingTrackIds.toList()
        pendingTrackIds.clear()
        for (trackId in ids) {
            // Ids whose track no longer exists are skipped and not re-queued.
            val track = trackDao.getTrackById(trackId) ?: continue

            val instances = sourceTrackDao.getByParentTrackId(trackId)
            // A track is removed once no source track points at it as parent.
            if (instances.isEmpty()) {
                trackDao.deleteTrackById(trackId.toInt())
                purged = true
            }
        }
        return purged
    }

    private suspend fun purgeDeletedTrack(trackId: Long) {
        val track = trackDao.getTrackById(trackId) ?: return
        val instances = sourceTrackDao.getByParentTrackId(trackId)
        // A track that still has source tracks is kept even if its tombstone says deleted.
        if (instances.isNotEmpty()) return
        val tsid = track.syncId
        val tombstone = syncMetaDao.find("track", tsid)
        if (tombstone?.deleted == true) {
            trackDao.deleteTrackById(trackId.toInt())
        }
    }

    private suspend fun applyTrackVisibility(
        sourceTrack: SourceTrackSyncPayload,
        sourceTypeEntity: SourceTypeEntity,
        mergerProcId: Long,
        syncId: String
    ) {
        // valueOf throws for names with no matching SourceType; such types get no visibility
        // update.
        val sourceType = runCatching {
            SourceType.valueOf(sourceTypeEntity.name)
        }.getOrNull() ?: return

        if (sourceTrack.visibilityAuthoritative) {
            // Authoritative payloads set visibility explicitly.
            sourceVisibilityWriter.applyAuthoritativeSyncVisibility(
                canonicalProcedureId = syncId,
                sourceType = sourceType,
                mergerProcId = mergerProcId,
                syncSuggestedHidden = sourceTrack.syncHidden == true,
                syncVisibilityReason = sourceTrack.syncVisibilityReason
            )
        } else {
            // Otherwise visibility is only ever set from metadata, never unset.
            sourceVisibilityWriter.applyLegacySetOnlyFromMetadata(
                canonicalProcedureId = syncId,
                sourceType = sourceType,
                mergerProcId = mergerProcId,
                metadata = sourceTrack.metadata
            )
        }
    }
}
