package com.velnoro.p3.data.room

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.domain.sync.collection.DuplicateMerger
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.EntityAliasEntity
import kotlin.time.Clock

/**
 * Facade implementation of [TrackRepository] and related repository contracts.
 */
class TangleRepositoryFacade internal constructor(
    private val database: AppDatabase,
    private val trackDao: TrackDao,
    private val sourceTrackDao: SourceTrackDao,
    private val collectionMutationRecorder: CollectionMutationRecorder,
) : TrackRepository,
    DuplicateMerger {

    /**
     * A blank or self-referencing alias is ignored. An alias that already points at the survivor
     * is also skipped, so repeating a merge records no new mutation.
     */
    private suspend fun recordMergeAlias(absorbedSyncId: String, survivorSyncId: String) {
        if (absorbedSyncId.isBlank() || absorbedSyncId == survivorSyncId) return
        val entityAliases = database.getEntityAliasDao()
        val existing = entityAliases.find(absorbedSyncId)
        if (existing?.newSyncId == survivorSyncId) return
        // One timestamp is shared by the stored alias row and the recorded mutation, so they
        // match.
        val now = Clock.System.now().toEpochMilliseconds()
        entityAliases.upsert(EntityAliasEntity(absorbedSyncId, survivorSyncId, now))
        collectionMutationRecorder.recordMutation(
            "entity_alias",
            absorbedSyncId,
            { EntityAliasEntity(absorbedSyncId, survivorSyncId, now) },
            timestamp = now,
        )
    }

    override suspend fun unmergeTrack(trackId: Long): Either<Marker, Unit> =
        withTrackGraphRewriteCapture(
            listOf(trackId),
            succeeded = { it.isRight() },
        ) {
            trackMergeOps.unmergeTrack(trackId)
        }

    private suspend fun <T> withTrackGraphRewriteCapture(
        trackIds: List<Long>,
        succeeded: (T) -> Boolean,
        block: suspend () -> T,
    ): T {
        // Run the block without reading or recording the track graph unless the recorder check returns true.
        if (!collectionMutationRecorder.shouldSkipCapture()) {
            return block()
        }
        // Read before the block runs, because the block may delete or reparent these rows.
        val beforeInstanceKeys = getCollectionSyncCaptureOps().instanceGraphKeys(trackIds)
        val beforeSourceTrackIds =
            sourceTrackDao.getByParentTrackIds(trackIds.distinct())
                .map { it.id }

        val result = block()
        // On failure nothing is recorded and the result is returned unchanged.
        if (!succeeded(result)) return result

        // Looking up the earlier source track ids again gives their parents after the block, and
        // rows the block deleted drop out. For example, sources 11 and 12 now under tracks 5 and
        // 9, with 13 deleted, give [5, 9].
        val surviving = sourceTrackDao.getByIds(beforeSourceTrackIds).map { it.parentTrackId }
        val affectedTrackIds =
            (surviving + trackIds.filter { trackDao.getTrackById(it) != null }).distinct()
        getCollectionSyncCaptureOps().recordTrackGraphRewrite(
            beforeInstanceKeys = beforeInstanceKeys,
            trackIds = affectedTrackIds,
        )
        return result
    }

    override suspend fun deleteTrackById(trackId: Long): Either<Marker, Unit> =
        getSourceDataDeletionOps().deleteTrackById(trackId)

    override suspend fun removeSourceFromTrack(
        trackId: Long,
        source: TrackSource,
    ): Either<Marker, Unit> = getSourceDataDeletionOps().removeSourceFromTrack(trackId, source)

    override suspend fun deleteSourceData(source: Source): Either<Marker, Unit> =
        getSourceDataDeletionOps().deleteSourceData(source)

    suspend fun deleteSourceInstanceData(source: Source): Either<Marker, Unit> =
        getSourceDataDeletionOps().deleteSourceInstanceData(source)

}
