package com.velnoro.p3.data.room

import arrow.core.Either
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.djlibrary.domain.core.AlbumSource
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.collection.DuplicateMerger
import kotlin.time.Clock

/**
 * Delegates each operation to its ops helper. After a successful write, it records sync changes
 * only when shouldSkipCapture() returns true.
 */
class TangleRepositoryFacade(
    private val sourceTrackDao: SourceTrackDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    internal val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val collectionMutationRecorder: CollectionMutationRecorder,
) : TrackRepository, DuplicateMerger {
    override suspend fun cleanupPendingRemovalPositions(
        tag: Tag,
        trackId: Long,
    ) {
        getPlaylistEntryOps().cleanupPendingRemovalPositions(tag, trackId)
    }

    override suspend fun cleanupPendingRemovalPositionsForTracks(
        tag: Tag,
        trackIds: Collection<Long>,
    ) {
        getPlaylistEntryOps().cleanupPendingRemovalPositions(tag, trackIds)
    }

    override suspend fun deletePendingRemovalRowsForSource(source: Source) {
        // When capture is active, the pending rows are read before deletion so the removal can be recorded.
        val capturingTagRemovals = collectionMutationRecorder.shouldSkipCapture()
        val sourceType = source.type.toEntity()
        val pendingTagRows =
            if (capturingTagRemovals) {
                sourceTrackTagDao.getPendingRemovalRowsForSource(sourceType, source.id)
            } else {
                emptyList()
            }
        val pendingPositionRows =
            if (capturingTagRemovals) {
                sourceTrackPlaylistPositionDao.getPendingRemovalRowsForSource(sourceType, source.id)
            } else {
                emptyList()
            }

        // Must run after both reads. Once the rows are deleted, the reads would return nothing to
        // record.
        getPlaylistEntryOps().deletePendingRemovalRowsForSource(source)

        // Nothing is recorded when neither table had pending-removal rows for this source.
        if (capturingTagRemovals && (pendingTagRows.isNotEmpty() || pendingPositionRows.isNotEmpty())) {
            getCollectionSyncCaptureOps().recordTagMembershipChangesAfterRemoval(
                pendingTagRows,
                pendingPositionRows,
            )
        }
    }

    override suspend fun promotePendingAdditionsForSource(source: Source) {
        getCrossSourceAdditionOps().promotePendingAdditionsForSource(source)
    }

    override suspend fun saveTrack(track: SourcedTrack): Either<Marker, Unit> {
        val result = getTrackWriteOps().saveTrack(track)
        // A Left is returned unchanged, and no capture is attempted for a failed save.
        if (result !is Either.Right) return result

        if (!collectionMutationRecorder.shouldSkipCapture()) return result

        val rootSource = track.rootSource
        // valueOf matches by constant name. It throws IllegalArgumentException if SourceTypeEntity
        // lacks a constant with the same name as the source type.
        val sourceType = SourceTypeEntity.valueOf(rootSource.source.type.name)
        val trackEntity =
            sourceTrackDao.getBySourceAndIdAtSource(
                sourceType = sourceType,
                sourceId = rootSource.source.id,
                idAtSource = rootSource.idAtSource,
            ) ?: return result
        val updatedAtMillis = Clock.System.now().toEpochMilliseconds()
        // Keyed by the stored row's parentTrackId, so the whole parent graph is recorded rather
        // than this row alone.
        getCollectionSyncCaptureOps().recordTrackGraph(
            parentTrackId = trackEntity.parentTrackId,
            updatedAtMillis = updatedAtMillis,
        )
        return result
    }

    override suspend fun addAlbumSources(
        trackId: Long,
        sources: List<AlbumSource>,
    ): Either<Marker, Unit> {
        val result = getTrackWriteOps().addAlbumSources(trackId, sources)
        if (result !is Either.Right) return result
        if (collectionMutationRecorder.shouldSkipCapture()) {
            val updatedAtMillis = Clock.System.now().toEpochMilliseconds()
            // Here trackId itself is passed as the parent id, with no lookup of the stored row.
            getCollectionSyncCaptureOps().recordTrackGraph(
                parentTrackId = trackId,
                updatedAtMillis = updatedAtMillis,
            )
        }
        return result
    }
}
