package com.velnoro.p3.data.room

import arrow.core.Either
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.domain.sync.collection.DuplicateMerger
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow

class TangleRepositoryFacade(
    internal val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val collectionMutationRecorder: CollectionMutationRecorder,
) : TrackRepository, DuplicateMerger {
    /**
     * Unlike removePlaylistEntry, this delete is not wrapped in withTagMembershipRemovalCapture;
     * it only runs inside a write transaction.
     */
    suspend fun deletePlaylistEntryPermanently(
        tag: Tag,
        trackId: Long,
        trackIdAtSource: String,
    ): Either<Marker, Unit> = inWriteTransaction {
        playlistEntryOps.deletePlaylistEntryPermanently(tag, trackId, trackIdAtSource)
    }

    /**
     * The removal capture wraps the whole write transaction, and only this one trackId is handed
     * to it.
     */
    override suspend fun removePlaylistEntry(
        tag: Tag,
        trackId: Long,
        trackIdAtSource: String,
        beforeTrackId: Long?,
        beforeTrackIdAtSource: String?,
        beforeTrackIdOccurrence: Int,
    ): Either<Marker, Unit> = withTagMembershipRemovalCapture(listOf(trackId), tag) {
        inWriteTransaction {
            removePlaylistEntryInTransaction(
                tag,
                trackId,
                trackIdAtSource,
                beforeTrackId,
                beforeTrackIdAtSource,
                beforeTrackIdOccurrence,
            )
        }
    }

    override suspend fun removePlaylistEntryByPosition(tag: Tag, trackId: Long, position: Int): Either<Marker, Unit> =
        withTagMembershipRemovalCapture(listOf(trackId), tag) {
            inWriteTransaction {
                removePlaylistEntryByPositionInTransaction(tag, trackId, position)
            }
        }

    override suspend fun updatePlaylistEntryAddedAt(
        tag: Tag,
        trackId: Long,
        trackIdAtSource: String,
        addedAt: Instant?,
        occurrenceIndex: Int,
    ): Either<Marker, Unit> = inWriteTransaction {
        playlistEntryOps.updatePlaylistEntryAddedAt(tag, trackId, trackIdAtSource, addedAt, occurrenceIndex)
    }

    /**
     * The read methods below call the ops directly without inWriteTransaction.
     */
    suspend fun getPlaylistEntryCount(tag: Tag): Int =
        playlistEntryOps.getPlaylistEntryCount(tag)

    override suspend fun getPlaylistPositionsForTag(tag: Tag): List<SnapshotItem> =
        playlistEntryOps.getPlaylistPositionsForTag(tag)

    override fun observePlaylistOrder(tag: Tag): Flow<List<Long>> =
        playlistEntryOps.observePlaylistOrder(tag)

    override suspend fun getTagInstancesForTag(tag: Tag): List<SnapshotItem> =
        trackTagOps.getTagInstancesForTag(tag)

    override suspend fun playlistPositionsMatch(
        tag: Tag,
        items: List<SnapshotItem>,
    ): Boolean = playlistEntryOps.playlistPositionsMatch(tag, items)

    override suspend fun replacePlaylistPositions(
        tag: Tag,
        source: Source,
        items: List<SnapshotItem>,
    ) = withPlaylistPositionsCapture(tag, {
        inWriteTransaction {
            replacePlaylistPositionsInTransaction(tag, source, items)
        }
    })

    /**
     * Runs [rewrite]; when the recorder asks for capture, the playlist's rows from before
     * the rewrite are passed on as a playlist positions change.
     */
    internal suspend fun withPlaylistPositionsCapture(
        tag: Tag,
        rewrite: suspend () -> Unit,
    ) {
        val capture = collectionMutationRecorder.shouldSkipCapture()
        val key = tag.toDbKey()
        // The rows must be read before rewrite() runs, because the rewrite replaces them; reading
        // afterwards would hand the new order on as the old one.
        val beforeRows = if (capture) {
            sourceTrackPlaylistPositionDao.getByPlaylist(
                key.tagSource,
                key.sourceId,
                key.tagIdAtSource,
            )
        } else {
            // Without capture the DAO is never queried, so the rewrite runs with no extra read.
            emptyList()
        }
        // In replacePlaylistPositions the rewrite opens its own write transaction, so the
        // before-read above happens outside it.
        rewrite()
        if (!capture) return
        collectionSyncCaptureOps.recordPlaylistPositionsChange(tag, beforeRows)
    }

    /**
     * Always normalizes with missing items included and without preferring the selected playlist
     * as anchor.
     */
    override suspend fun normalizeLinkedPlaylistOrder(tag: Tag) =
        normalizeLinkedPlaylistOrderForPossiblyStale(
            tag = tag,
            includeMissingItems = true,
            preferSelectedPlaylistAsAnchor = false,
        )

    override suspend fun pendingPlaylistRemovalIds(
        source: Source,
        tagIdAtSource: String,
    ): List<String> =
        playlistEntryOps.pendingRemovalIdsForTag(source, tagIdAtSource)

}
