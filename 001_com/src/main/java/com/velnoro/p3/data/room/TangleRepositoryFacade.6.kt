package com.velnoro.p3.data.room

import arrow.core.Either
import arrow.core.getOrElse
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.collection.DuplicateMerger
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao

class TangleRepositoryFacade internal constructor(
    private val sourceTrackTagDao: SourceTrackTagDao,
    internal val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val collectionMutationRecorder: CollectionMutationRecorder,
) : TrackRepository, DuplicateMerger {

    // ── Tags ──────────────────────────────────────────────────────────────────

    // Thrown inside the write transaction so that a rejected discard rolls it back.
    private class DiscardPendingCreationRolledBack : RuntimeException()

    private suspend fun replaceTagCapturingIfOn(old: Tag, tag: Tag): Either<Marker, Unit> {
        // Capture pre-state only when capture is active, before TagOperations changes it.
        val capture = collectionMutationRecorder.isCaptureActive()
        val keyOld = old.toDbKey()
        /**
         * When capture is off, both lists stay empty and neither DAO is queried.
         */
        val sourceLinks = if (capture) sourceTrackTagDao.getByTag(keyOld.tagSource, keyOld.sourceId, keyOld.tagIdAtSource) else emptyList()
        val playlistPlacements = if (capture) sourceTrackPlaylistPositionDao.getByPlaylist(keyOld.tagSource, keyOld.sourceId, keyOld.tagIdAtSource) else emptyList()

        val result = getTagOps().replaceTag(old, tag)
        /**
         * The capture flag is read only once, before replaceTag. A failed replacement records
         * nothing and the pre-state lists go unused.
         */
        if (capture && result is Either.Right) {
            getCollectionSyncCaptureOps().recordTagReplacement(old, tag, sourceLinks, playlistPlacements)
        }
        return result
    }

    override suspend fun recordSnapshotForCollectionSync(
        source: Source,
        tagIdAtSource: String,
        deleted: Boolean,
    ) {
        getCollectionSyncCaptureOps().recordSnapshotForCollectionSync(source.id, tagIdAtSource, deleted)
    }

    override suspend fun <T> withoutCollectionSyncCapture(block: suspend () -> T): T =
        collectionMutationRecorder.withIncrementedDepth(block)

    override suspend fun discardPendingCreation(tag: Tag): Either<Marker, Unit> {
        try {
            inWriteTransaction {
                // Taken before the discard so that the after-change record compares against links
                // that have not yet changed.
                val groupsBefore = linkGroupsBeforeChange(listOf(tag))
                getTagOps().discardPendingCreation(tag, discardPendingCreationResult(this)).getOrElse { throw DiscardPendingCreationRolledBack() }
                // Reached only when the discard succeeded; a Left aborts the transaction above.
                recordLinkGroupsAfterChange(groupsBefore)
            }
        } catch (_: DiscardPendingCreationRolledBack) {
            // Whatever Left the discard produced, callers get only Marker.instance, because the
            // thrown exception carries no detail.
            return Either.Left(Marker.instance)
        }
        return Either.Right(Unit)
    }

    override suspend fun markTagAsPendingDeletion(tag: Tag): Either<Marker, Unit> =
        inWriteTransaction {
            // The link groups are read before markTagAsPendingDeletion, inside the same
            // transaction, so the after-change record compares against links that have not yet
            // changed.
            val groupsBefore = linkGroupsBeforeChange(listOf(tag))
            val result = getTagOps().markTagAsPendingDeletion(tag, markTagAsPendingDeletionResult(this))
            result.getOrElse { return@inWriteTransaction result } // Left unchanged; no link mutation
            recordLinkGroupsAfterChange(groupsBefore)
            // Record the tag as stored after the mutation.
            getTagOps().getTag(tag.id, tag.source.source)?.let { tombstone ->
                getCollectionSyncCaptureOps().recordTag(tombstone)
            }
            result
        }
}
