package com.velnoro.p3.data.room

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.collection.DuplicateMerger

// This excerpt shows one section of the facade that implements the track repository and the
// duplicate merger. This section covers adding, re-scoping and removing tag memberships on
// tracks, wrapping each write in a transaction and recording the resulting membership changes.
// Members used here and declared in other parts of the class:
//   private val collectionSyncCaptureOps: CollectionSyncCaptureOperations
//   private val trackTagOps: TrackTagOperations
//   suspend fun <T> inWriteTransaction(block: suspend () -> T): T
//   suspend fun withLinkedPlaylistNormalization(either: Either<Marker, Unit>, tag: Tag, normalizeLinked: Boolean, skipRefresh: Boolean): Either<Marker, Unit>
//   private suspend fun withTagMembershipRemovalCapture(trackIds: List<Long>, tag: Tag, block: suspend () -> Either<Marker, Unit>): Either<Marker, Unit>
class TangleRepositoryFacade : TrackRepository, DuplicateMerger {

    // ── Tag operations (delegated to TrackTagOperations) ─────────────────────

    override suspend fun addOrRescopeTag(
        trackId: Long,
        trackIdAtSource: String?,
        tag: Tag,
        beforeTrackId: Long?,
        beforeTrackIdAtSource: String?
    ): Either<Marker, Unit> {
        // The write runs in its own transaction; membership capture below happens after that block
        // returns, so it is not part of the same transaction.
        val r = inWriteTransaction { trackTagOps.addOrRescopeTag(trackId, trackIdAtSource, tag, beforeTrackId, beforeTrackIdAtSource) }
        // Memberships are recorded only when the write succeeded, so a failed add leaves no
        // capture entry.
        if (r is Either.Right) collectionSyncCaptureOps.recordTagMemberships(listOf(trackId), tag)
        // The result is passed on whether or not the write succeeded.
        return withLinkedPlaylistNormalization(r, tag, normalizeLinked = true)
    }

    /**
     * The capture records only this one track once, however many instance ids are given, even when
     * the list is empty.
     */
    override suspend fun addOrRescopeTagBatch(trackId: Long, instanceIds: List<String>, tag: Tag): Either<Marker, Unit> {
        val r = inWriteTransaction { trackTagOps.addOrRescopeTagBatch(trackId, instanceIds, tag) }
        if (r is Either.Right) collectionSyncCaptureOps.recordTagMemberships(listOf(trackId), tag)
        return withLinkedPlaylistNormalization(r, tag, normalizeLinked = true)
    }

    /**
     * Removal capture is delegated to withTagMembershipRemovalCapture with a single-track list,
     * which wraps the operation.
     */
    override suspend fun removeTag(
        trackId: Long,
        tag: Tag,
        trackIdAtSource: String,
        inboundPlatformSync: Boolean
    ): Either<Marker, Unit> = withTagMembershipRemovalCapture(listOf(trackId), tag) {
        trackTagOps.removeTag(trackId, tag, trackIdAtSource, inboundPlatformSync)
    }

    override suspend fun removeAllInstancesOfTag(trackId: Long, tag: Tag):
        Either<Marker, Unit> = withTagMembershipRemovalCapture(listOf(trackId), tag) {
        trackTagOps.removeAllInstancesOfTag(trackId, tag)
    }
}
