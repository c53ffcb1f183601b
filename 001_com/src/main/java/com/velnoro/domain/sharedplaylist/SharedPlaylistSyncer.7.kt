package com.velnoro.domain.sharedplaylist

import arrow.core.Either
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistState
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sharedplaylist.SharedPlaylistSync.ItemRef
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.sharedplaylist.SharedPlaylistClient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex

class SharedPlaylistSyncer(
    private val platform: SharedPlaylistClient,
    private val trackRepository: TrackRepository,
    private val trackSyncer: SharedTrackMaterializer,
    private val stateStore: SharedPlaylistStore,
    private val logger: Logger2,
) {
    private val itemLocks: MutableMap<String, Mutex> = mutableMapOf()
    private val syncMutex = Mutex()

    private suspend fun buildPlaylistItems(tag: Tag, state: SharedPlaylistLocalState): Pair<List<SharedPlaylistLocalRow>, Map<Long, Int>> {
        /** trackId → itemId from the baseline. */
        val itemIdByTrackId = state.baseTrackIds.entries.associate { (itemId, trackId) ->
            trackId.toLong() to itemId
        }

        return if (tag.capabilities.hasOrder) {
            // Ordered tags: resolve the playlist's current track order against the baseline rows.
            val trackIds = trackRepository.getPlaylistPositionsForTag(tag).mapNotNull { it.trackId }
            val occurrences = PlaylistOccurrences.Match.of(trackIds, state.baseRowTrackIds, state.representativeCopies)
            val localRows = occurrences.trackIds.map { SharedPlaylistLocalRow(it, itemIdByTrackId[it]) }
            Pair(localRows, occurrences.baseRank)
        } else {
            // Unordered tags: one row per track, sorted by its rank in the baseline item order.
            val baseRank = state.baseItemIds.withIndex().associate { (i, id) -> id to i }
            val localOrder = trackRepository.getAllTracksByTag(tag).first()
                .map { SharedPlaylistLocalRow(it.trackId, itemIdByTrackId[it.trackId]) }
                .distinctBy { it.trackId }
                .sortedWith(RankComparator(baseRank))
            // Unordered tags have no per-row baseline rank, so the rank map is empty.
            Pair(localOrder, emptyMap())
        }
    }

    /**
     * Merges the local and remote item orders, resolves each merged item to a local track and
     * realigns this tag's tracks to the merged order — additions and removals.
     * Returns itemId → trackId for the merged items, or null if the tag's tracks changed since
     * localOrder was read.
     */
    private suspend fun syncPlaylistItems(
        tag: Tag,
        localOrder: List<SharedPlaylistLocalRow>,
        baseItemIds: List<String>,
        remote: SharedPlaylistState,
        addedLocally: MutableSet<Long>,
        migrating: Boolean,
    ): Map<String, Long>? {
        // Re-read the tag's tracks just before matching: if they no longer match localOrder,
        // the tag changed during sync, so skip this cycle.
        val currentTrackIds = if (tag.capabilities.hasOrder) {
            trackRepository.getPlaylistPositionsForTag(tag).mapNotNull { it.trackId }.toSet()
        } else {
            trackRepository.getAllTracksByTag(tag).first().map { it.trackId }.toSet()
        }
        // Set comparison, so a reorder or a repeated track with the same membership doesn't count
        // as a change. Only an added or missing trackId skips the cycle.
        if (currentTrackIds != localOrder.map { it.trackId }.toSet()) {
            logger.info("SharedPlaylistSyncer") { tagChangedLocallyMessage(tag) }
            return null
        }
        // --- Pull: merge local + remote into one order, then realign this tag to it. ---
        val merged = ItemRef.mergeItems(localOrder, baseItemIds, remote.items, remote.removedItemIds.toSet(), migrating)

        // Resolve each merged entry to a local trackId; a remote item is materialized from its
        // shared track.
        val itemToTrack = mutableMapOf<String, Long>()   // itemId → trackId
        val assignedIds = mutableSetOf<Long>()           // trackIds present in the merged order
        merged.forEach { ref ->
            when (ref) {
                is ItemRef.LocalItem -> {
                    val trackId = localOrder[ref.rowIndex].trackId
                    assignedIds += trackId
                    // A local row without an itemId still counts as present, so it is not removed,
                    // but it gets no entry in the returned map.
                    ref.itemId?.let { itemToTrack[it] = trackId }
                }
                is ItemRef.RemoteItem -> {
                    // A remote item that materializes to null is left out of both itemToTrack and
                    // assignedIds, so it is neither added to the tag nor mapped.
                    trackSyncer.materialize(ref.item.track)?.let { trackId ->
                        assignedIds += trackId
                        itemToTrack[ref.item.id] = trackId
                    }
                }
            }
        }
        // Built from localOrder rather than the stored baseline, so the removal below covers
        // tracks present locally now but absent from the merged order.
        val baseTrackIds = localOrder.map { it.trackId }.toSet()

        // Tracks in the merged order that weren't in the base: record them and add them to the tag.
        val addedTracks = assignedIds - baseTrackIds
        // Recorded even when the add below fails, since a failed add is only logged.
        addedLocally.addAll(addedTracks)
        if (addedTracks.isNotEmpty()) {
            val result = trackRepository.addTracksToTag(addedTracks.map { TrackAddToTagRequest(it, null) }, tag)
            if (result is Either.Left) {
                logger.warn("SharedPlaylistSyncer") { "Failed to add ${addedTracks.size} track(s) to tag $tag" }
            }
        }
        // Anything that was in the base but isn't in the merged order was removed remotely — drop it
        // from the tag.
        val removedTracks = baseTrackIds - assignedIds
        if (removedTracks.isNotEmpty()) {
            trackRepository.removeTagFromTracks(removedTracks.toList(), tag)
        }

        return itemToTrack
    }

}
