package com.velnoro.p3.data.room

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.collection.DuplicateMerger
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations
import com.velnoro.p3.data.room.operations.TagOperations
import com.velnoro.p3.data.room.operations.TrackTagOperations
import kotlin.time.Instant

/**
 * Implements both TrackRepository and DuplicateMerger by delegating each call to the injected
 * operation objects.
 */
internal class TangleRepositoryFacade(
    db: AppDatabase,
    private val primeFrontendProjectionOps: PrimeFrontendProjectionOperations,
    private val trackCrushedAlbumOps: TrackCrushedAlbumOperations,
    private val tagTagOps: TagTagOperations,
    private val gridSnapshotOps: GridSnapshotOperations,
    private val radiantDetailProjectionOps: RadiantDetailProjectionOperations,
    private val trackImporter: TrackImporter,
    private val collectionState: CollectionState,
    private val collectionSyncCaptureOps: CollectionSyncCaptureOperations,
    private val tagOps: TagOperations,
    private val trackTagOps: TrackTagOperations,
    private val appStartEpochSeconds: Long,
) : TrackRepository, DuplicateMerger {

    // ── Per-membership local saved-at instants ──

    override suspend fun stampLocalSavedAt(
        trackId: Long,
        tag: Tag,
        savedAt: Instant,
    ): Either<Marker, Unit> =
        inWriteTransaction {
            // The stamp runs inside a write transaction, so a Left result means nothing was
            // committed and no capture follows.
            trackTagOps.stampLocalSavedAt(trackId, tag, savedAt)
        }.also { result ->
            // Capture after the committed transaction returns; failed mutations must not enqueue.
            if (result.isRight()) {
                collectionSyncCaptureOps.recordTag(tag)
                // Only the one stamped track is captured as a membership, wrapped in a list to
                // match the batch API.
                collectionSyncCaptureOps.recordTagMemberships(listOf(trackId), tag)
            }
        }

    override suspend fun removeTagFromTracks(
        trackIds: List<Long>,
        tag: Tag,
    ): Either<Marker, Unit> = withTagMembershipRemovalCapture(trackIds, tag) {
        trackTagOps.removeTagFromTracks(trackIds, tag)
    }

    /**
     * The single id is wrapped in a list for the capture helper, while the operation itself takes
     * the bare id.
     */
    override suspend fun removeTagFromTracksPermanently(
        trackId: Long,
        tag: Tag,
    ): Either<Marker, Unit> = withTagMembershipRemovalCapture(listOf(trackId), tag) {
        tagOps.removeTagFromTracksPermanently(trackId, tag)
    }
}
