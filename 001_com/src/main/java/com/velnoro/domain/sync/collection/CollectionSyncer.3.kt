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

/**
 * Only reads through the DAOs; each row goes to captureOperations with scopeToSource = true.
 */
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
    // Captures everything recorded under a single source instance, looked up by its sync key.
    suspend fun captureSourceInstance(syncKey: String) {
        // An unknown sync key returns quietly and records nothing.
        val sourceInstance = sourceInstanceDao.getBySyncKey(syncKey) ?: return
        // For each track, its tag memberships and playlist positions are recorded before the track
        // row itself.
        sourceTrackDao.getBySourceId(sourceInstance.id).forEach { sourceTrack ->
            sourceTrackTagDao.getBySourceTrackId(sourceTrack.id).forEach { relation ->
                captureOperations.recordMembershipEntity(relation, scopeToSource = true)
            }
            sourceTrackPlaylistPositionDao.getBySourceTrackId(sourceTrack.id).forEach { relation ->
                captureOperations.recordPlaylistPositionEntity(relation, scopeToSource = true)
            }
            captureOperations.recordSourceTrackEntity(sourceTrack, scopeToSource = true)
        }
        // A parent track is captured only when no track from another source still links to it.
        sourceTrackDao.getParentTrackIdsBySourceId(sourceInstance.id).forEach { parentTrackId ->
            val linkedOutsideSource = sourceTrackDao.getByParentTrackId(parentTrackId).count {
                // A parent linked by two tracks of this source and one of another counts 1 here,
                // so it is left out of the capture.
                it.sourceId != sourceInstance.id
            }
            if (linkedOutsideSource == 0) {
                captureOperations.recordTrackGraph(parentTrackId, scopeToSource = true)
            }
        }
        // A relation whose track and tag both belong to this source is recorded twice, once
        // through the track loop above and again here.
        tagDao.getAllTagsForSourceAndInstance(sourceInstance.type, sourceInstance.id).forEach { tag ->
            sourceTrackTagDao.getByTag(tag.tagSource, tag.sourceId, tag.tagIdAtSource).forEach { relation ->
                captureOperations.recordMembershipEntity(relation, scopeToSource = true)
            }
            sourceTrackPlaylistPositionDao.getByPlaylist(tag.tagSource, tag.sourceId, tag.tagIdAtSource).forEach { relation ->
                captureOperations.recordPlaylistPositionEntity(relation, scopeToSource = true)
            }
            captureOperations.recordTagEntity(tag, scopeToSource = true)
        }
        snapshotDao.getAllIdsForSource(sourceInstance.id).forEach { snapshotId ->
            snapshotDao.get(sourceInstance.id, snapshotId)?.let {
                captureOperations.recordSnapshotEntity(it, scopeToSource = true)
            }
        }
        libraryFolderDao.getForSource(sourceInstance.type, sourceInstance.id).forEach {
            captureOperations.recordLibraryFolderEntity(it, scopeToSource = true)
        }
        sourceInstanceDefaultTagDao.getDefaultTagIdsForSourceInstance(sourceInstance.id).forEach {
            captureOperations.recordSourceDefaultTag(it, scopeToSource = true)
        }
        albumSourceDao.getBySourceId(sourceInstance.id).forEach {
            captureOperations.recordAlbumSource(it, scopeToSource = true)
        }
        // The source instance row is recorded last, after every row scoped to it.
        captureOperations.recordSourceInstance(sourceInstance, scopeToSource = true)
    }
}
