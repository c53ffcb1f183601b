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
import com.velnoro.p3.data.room.entities.SourceStatusEntity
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
    private val albumSourceDao: AlbumSourceDao,
    private val syncMetaDao: SyncMetaDao,
) {
    private suspend fun syncSourceInstance(
        syncKey: String,
        includeParents: Boolean = true,
        batchHandler: CollectionBatchHandler = defaultDispatcher,
    ) {
        // An unknown sync key returns without recording anything.
        val instance = sourceInstanceDao.getBySyncKey(syncKey) ?: return
        // The instance is recorded before the tombstone and disabled checks, so even a tombstoned
        // or disabled instance has its own row captured. Only its children are skipped.
        captureOperations.recordSourceInstance(instance, false)
        if (captureOperations.isSourceInstanceTombstoned(syncKey)) return
        if (instance.status == SourceStatusEntity.Disabled) return

        libraryFolderDao.getForSource(instance.type, instance.id).forEachSuspend { folder ->
            captureOperations.recordLibraryFolderEntity(folder, folder.status == "Inactive")
        }
        sourceInstanceDefaultTagDao.getDefaultTagIdsForSourceInstance(instance.id).forEachSuspend { defaultTagId ->
            captureOperations.recordSourceDefaultTag(defaultTagId)
        }

        tagDao.getAllTagsForSourceAndInstance(instance.type, instance.id).forEach { tag ->
            captureOperations.recordTagEntity(tag, false)
            sourceTrackTagDao.getByTag(tag.tagSource, tag.sourceId, tag.tagIdAtSource).forEachSuspend { row ->
                captureOperations.recordMembershipEntity(row, false, true)
            }
            sourceTrackPlaylistPositionDao.getByPlaylist(tag.tagSource, tag.sourceId, tag.tagIdAtSource).forEachSuspend { row ->
                captureOperations.recordPlaylistPositionEntity(row, false, true)
            }
        }

        // An id whose snapshot lookup returns null is skipped.
        snapshotDao.getAllIdsForSource(instance.id).forEachSuspend { snapshotId ->
            snapshotDao.get(instance.id, snapshotId)?.let { captureOperations.recordSnapshotEntity(it, false) }
        }

        // With includeParents false, progress totals count only this source's tracks.
        val parentIds = if (includeParents) sourceTrackDao.getParentTrackIdsBySourceId(instance.id) else emptyList()
        val tracks = sourceTrackDao.getBySourceId(instance.id)
        // Both counters are in items, not chunks. With 250 parent ids and 30 tracks the handler
        // gets 100/280, 200/280, 250/280 and then 280/280.
        val totalBatches = parentIds.size + tracks.size
        var currentBatch = 0

        // Each chunk of up to 100 ids is written in its own write batch. Progress is reported
        // after each batch completes.
        parentIds.chunked(100).forEach { batch ->
            captureOperations.inWriteBatch { recordTrackRefChunk(batch) }
            currentBatch += batch.size
            batchHandler.applyBatch(currentBatch, totalBatches)
        }

        tracks.chunked(100).forEach { batch ->
            captureOperations.inWriteBatch { recordTrackChunk(batch) }
            currentBatch += batch.size
            batchHandler.applyBatch(currentBatch, totalBatches)
        }

        albumSourceDao.getBySourceId(instance.id).forEachSuspend { captureOperations.recordAlbumSource(it, false) }
    }

    private companion object {
        /**
         * A no-op handler for callers that don't track progress.
         */
        val defaultDispatcher = CollectionBatchHandler { _, _ -> }
    }
}
