package com.velnoro.p3.data.room.operations

import com.velnoro.p3.api.sync.JsonComparer
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.data.sync.CollectionMutationRecorder

class CollectionSyncCaptureOperations(
    private val trackDao: TrackDao,
    private val sourceTrackDao: SourceTrackDao,
    private val trackArtistDao: TrackArtistDao,
    private val trackGenreDao: TrackGenreDao,
    private val recorder: CollectionMutationRecorder,
) {
    /**
     * Resolves tracks whose sync metadata is a delete tombstone while the local row still exists.
     * If a dependent entity has a newer live write, the track graph is rewritten instead of removed.
     */
    suspend fun resolveTombstonedTracks() = capturing {
        for (track in trackDao.getTracksWithTombstonedSyncMeta()) {
            // Tracks without sync metadata, or no longer tombstoned, are skipped.
            val meta = recorder.findMeta("track", track.syncId) ?: continue
            if (!meta.deleted) continue
            val graphKeys = instanceGraphKeys(listOf(track.trackId))
            // With no graph keys, neither rewrite nor removal is recorded.
            if (graphKeys.isEmpty()) continue
            var conflict = false
            for (key in graphKeys) {
                val depMeta = recorder.findMeta(key.entityType, key.entityKey) ?: continue
                // A live dependent write later than the tombstone, by timestamp and writer device,
                // outranks the delete.
                if (!depMeta.deleted && JsonComparer.isAfter(
                        depMeta.updatedAtMs,
                        depMeta.writerDeviceId,
                        meta.updatedAtMs,
                        meta.writerDeviceId,
                    )
                ) {
                    conflict = true
                    // One newer live write is enough to keep the track.
                    break
                }
            }
            if (conflict) {
                // Rewrites the whole graph so the surviving track and its dependents are recorded
                // as live again.
                recordTrackGraphRewrite(emptySet(), listOf(track.trackId))
            } else {
                recordTrackRemoval(track.trackId)
                // Dependent rows go before the track row, so none are left pointing at a deleted
                // track.
                trackGenreDao.deleteGenresForTrack(track.trackId)
                trackArtistDao.deleteArtistsForTrack(track.trackId)
                sourceTrackDao.deleteByParentTrackId(track.trackId)
                trackDao.deleteTrackById(track.trackId.toInt())
            }
        }
    }

    // Null when the source instance is missing or its sync key is still pending.
    private suspend fun portableSourceTrackKey(entity: SourceTrackEntity, track: TrackEntity): String? {
        val instance = instanceById(entity.sourceId) ?: return null
        val instanceKey = syncKeyFor(instance)
        // No key is built from a pending instance key.
        if (isPendingSourceInstanceKey(instanceKey)) return null
        return buildSourceTrackKey(instanceKey, portableSourceTrackId(entity, track))
    }
}
