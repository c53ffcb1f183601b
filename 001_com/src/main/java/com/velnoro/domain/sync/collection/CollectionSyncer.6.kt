package com.velnoro.domain.sync.collection

import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations

class CollectionSyncer(
    private val captureOperations: CollectionSyncCaptureOperations,
    private val sourceInstanceDao: SourceInstanceDao,
    private val tagDao: TagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao,
    private val albumSourceDao: AlbumSourceDao,
    private val syncMetaDao: SyncMetaDao,
) {

    /**
     * Returns false only when a sweep was stopped early.
     */
    suspend fun sweepGap(
        gap: SourceGap,
        batchHandler: CollectionBatchHandler,
        shouldStop: () -> Boolean,
    ): Boolean = captureOperations.asSweep {
        if (gap is SourceGap.MissingSourceTracks) {
            syncSourceInstance(gap, batchHandler, shouldStop)
        } else {
            // Other gap kinds need no work here and count as complete.
            true
        }
    }

    private suspend fun syncSourceInstance(
        gap: SourceGap.MissingSourceTracks,
        batchHandler: CollectionBatchHandler,
        shouldStop: () -> Boolean,
    ): Boolean {
        // A missing, disabled or tombstoned source counts as fully swept, so it reports true
        // without writing anything.
        val source = sourceInstanceDao.getBySyncKey(gap.sourceSyncKey) ?: return true
        if (source.status == SourceStatusEntity.Disabled) return true
        if (captureOperations.isSourceInstanceTombstoned(gap.sourceSyncKey)) return true

        var processed = 0
        var complete = true
        val missingSourceTrackAlbumIds = mutableSetOf<Long>()
        // Works in batches of 100 ids, so 250 ids give batches of 100, 100 and 50. Each batch is
        // written before the next one starts.
        for (trackIds in gap.trackIds.chunked(100)) {
            // Once at least one batch has been written, stop early when asked to.
            if (processed > 0 && shouldStop()) {
                // A stop request is never honored before the first batch has been written. The
                // sweep then reports that it is incomplete.
                complete = false
                break
            }

            captureOperations.inWriteBatch {
                val sourceTracks = sourceTrackDao.getByIds(trackIds)
                sourceTracks.forEach { sourceTrack ->
                    captureOperations.recordTrackGraph(sourceTrack.parentTrackId, false)
                    sourceTrackTagDao.getBySourceTrackId(sourceTrack.id).forEach { membership ->
                        captureOperations.recordMembershipEntity(
                            entity = membership,
                            includeGraphDependencies = false,
                        )
                    }
                    sourceTrackPlaylistPositionDao.getBySourceTrackId(sourceTrack.id).forEach { position ->
                        captureOperations.recordPlaylistPositionEntity(
                            entity = position,
                            includeGraphDependencies = false,
                        )
                    }
                    sourceTrack.albumId?.let(missingSourceTrackAlbumIds::add)
                }
            }

            processed += trackIds.size
            // Progress is cumulative, for example 200 of 250 after the second batch.
            batchHandler.applyBatch(processed, gap.trackIds.size)
        }
        // Album sources are recorded once, after the loop, and only for albums of tracks that were
        // actually processed. After an early stop, albums from the unprocessed batches are left
        // out.
        if (missingSourceTrackAlbumIds.isNotEmpty()) {
            val albumSources = albumSourceDao.getBySourceId(source.id)
                .filter { albumSource -> albumSource.albumId in missingSourceTrackAlbumIds }
            forEachItem(albumSources) { albumSource ->
                captureOperations.recordAlbumSource(
                    entity = albumSource,
                    includeGraphDependencies = false,
                )
            }
        }
        return complete
    }

    private companion object {
        val noOpBatchHandler: CollectionBatchHandler = CollectionBatchHandler { _, _ -> }
    }
}
