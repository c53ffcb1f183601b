package com.velnoro.domain.sharedplaylist

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.api.sharedplaylist.SharedListKind
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistRefUpdate
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistState
import com.velnoro.p3.api.sharedplaylist.SharedTrack
import com.velnoro.p3.api.sharedplaylist.SharedTrackRef
import com.velnoro.p3.platform.sharedplaylist.SharedPlaylistException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps local copies of shared playlists in step with the server.
 *
 * Runs for the same list are serialised through a per-list mutex.
 */
class SharedPlaylistSyncer {

    companion object {
        /** Server error codes that mean the list is gone or no longer shared. */
        private val FAILURE_REASONS =
            setOf("LIST_NOT_FOUND", "NOT_A_REGISTERED_SHARED_LIST", "NO_ACCESS")

        /**
         * This is the single source used both to look up and to create local tags for shared
         * lists.
         */
        val tangle = Source.Tangle(TrackIDType.LocalID)
        private const val TAG = "SharedPlaylistSyncer"

        private fun reconcileFailureMessage(remotePlaylistId: String, error: Exception) =
            "Reconcile failed for shared playlist $remotePlaylistId: ${error.message}"

        private fun noChangeMessage(
            remotePlaylistId: String, local: SharedPlaylistLocalState, rows: List<TaggedTracks>,
        ) = "Reconcile $remotePlaylistId v${local.version}: no local change " +
                "(${rows.size} rows), server not modified"

        private fun reconcileSummaryMessage(
            remotePlaylistId: String,
            local: SharedPlaylistLocalState,
            remote: SharedPlaylistState,
            outbound: SharedPlaylistSync.OutboundChanges,
            comparison: SourceComparison,
            hasMovedTracks: Boolean,
            shouldReorder: Boolean,
            remoteTrackIds: Set<Long>,
            localTrackIds: Set<Long>,
        ): String {
            // This counts individual refs across all outgoing updates, not the number of updates.
            val sourceUpdateCount = comparison.outgoing.sumOf { it.refs.size }
            // A reorder is reported as applied only if the outbound request asks for one and
            // either no tracks moved or shouldReorder allows it.
            val serverReorderApplied = outbound.isReorder && (!hasMovedTracks || shouldReorder)
            // Set differences count ids, not rows. For example, remote {1, 2, 3} and local {2, 3,
            // 4} give new=1 and removed=1.
            val receivedNew = (remoteTrackIds - localTrackIds).size
            val receivedRemoved = (localTrackIds - remoteTrackIds).size
            // This sums the ref lists of incoming entries, so one track with three refs counts as
            // three.
            val receivedSourceUpdates = comparison.incoming.values.sumOf { it.second.size }

            return "Reconcile $remotePlaylistId v${local.version}->v${remote.version}: " +
                    "sent adds=${outbound.request.adds.size} " +
                    "removes=${outbound.request.removeItemIds.size} " +
                    "sources=$sourceUpdateCount " +
                    "reorder=$serverReorderApplied; " +
                    "received new=$receivedNew removed=$receivedRemoved " +
                    "sources=$receivedSourceUpdates"
        }

        private fun addFailureMessage(
            tracks: List<SharedTrack>,
            tagContainer: Tag,
        ) = "Could not add ${tracks.size} shared tracks to ${tagContainer.id}"

        private fun listChangedLocallyMessage(tagContainer: Tag) =
            "Shared list ${tagContainer.id} changed locally during reconcile; retrying"

        private fun tagChangedLocallyMessage(tagContainer: Tag) =
            "Shared tag ${tagContainer.id} changed locally during reconcile; retrying"

        private fun tagFailureMessage(newTrackIds: Set<Long>, tagContainer: Tag) =
            "Could not tag ${newTrackIds.size} shared tracks with ${tagContainer.id}"

        private fun localCopyFailureMessage(remotePlaylistId: String) =
            "Could not create local copy of shared playlist $remotePlaylistId"
    }

    /** A local source comparison: what to push, what to fetch, and what a
     *  completed attach pass leaves attached versus edits rejected. */
    private data class SourceComparison(
        val outgoing: List<SharedPlaylistRefUpdate>,
        val incoming: Map<Long, Pair<SharedTrack, List<SharedTrackRef>>>,
        val attachedAfter: Map<String, List<String>>,
        val rejected: Map<String, List<String>>,
    )

    /** Find or create the local tag backing a new shared list. */
    private suspend fun getOrCreateTag(
        remotePlaylistId: String,
        name: String,
        listKind: SharedListKind,
    ): Tag? {
        /**
         * An existing tag under the same remote id and tangle source is reused, so repeated calls
         * for one list do not create duplicates.
         */
        trackRepository.getTag(remotePlaylistId, tangle)?.let { return it }

        /**
         * Every kind other than TAG is stored as a playlist.
         */
        val isTag = listKind == SharedListKind.TAG

        val newTag = Tag(
            source = TagSource.Active(tangle, remotePlaylistId),
            name = name,
            tagType = if (isTag) TagType.Tag else TagType.Playlist,
            platformListKind = if (isTag) PlatformListKinds.getTangleTag()
            else PlatformListKinds.getTanglePlaylist(),
        )

        /**
         * A creation failure is logged and returned as null rather than thrown, so callers must
         * handle null.
         */
        return when (val result = trackRepository.createTag(newTag)) {
            is Either.Right -> result.value
            is Either.Left -> {
                logger.warn(TAG) { localCopyFailureMessage(remotePlaylistId) }
                null
            }
        }
    }

    /** Classify a push failure: codes meaning the list is gone map to Gone;
     *  anything else is reported as Failed. */
    private fun classifyFailure(error: Throwable): SyncOutcome =
        if (error is SharedPlaylistException && error.code in FAILURE_REASONS)
            SyncOutcome.Gone
        else
            SyncOutcome.Failed(error)

    /**
     * The shared lock guards the map, so concurrent callers for the same list id get the same
     * Mutex instead of racing to create two.
     */
    private suspend fun mutexFor(remotePlaylistId: String): Mutex =
        lock.withLock { mutexes.getOrPut(remotePlaylistId) { Mutex() } }

    sealed interface SyncOutcome {
        data object Retry : SyncOutcome
        data object Updated : SyncOutcome
        data class Failed(val cause: Throwable) : SyncOutcome
        data object Gone : SyncOutcome
    }
}
