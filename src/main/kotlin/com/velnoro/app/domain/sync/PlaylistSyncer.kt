package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.logging.Logger2

class PlaylistSyncer(
    private val playlistService: TrackRepository,
    private val snapshotClient: TagSnapshotBuilder,
    private val logger: Logger2,
) {

    /**
     * Syncs the playlist contents to match [snapshot]. Adds missing tracks, removes
     * extras, removes surplus duplicate copies when the tag has an order, then moves
     * tracks into snapshot order when the tag can also be reordered.
     *
     * When [remoteSnapshot] is given, a local track is removed only if it also resolves
     * from that snapshot, and a surplus copy only if its position appears in it.
     *
     * Returns the number of snapshot items that could not be resolved to a local track.
     */
    internal suspend fun syncPlaylist(
        tag: Tag,
        snapshot: TagSnapshot,
        withoutCaptureSync: Boolean = false,
        remoteSnapshot: TagSnapshot? = null,
    ): Int {
        val source = tag.source.source

        // Without a current snapshot nothing is changed and 0 is returned, even if snapshot items
        // would not resolve.
        val currentSnapshot = fetchSnapshot(tag) ?: return 0

        val currentTrackIds = currentSnapshot.items.mapNotNull { item ->
            TrackIdResolver.resolveTrackId(playlistService, source, item)
        }

        val currentTrackIdSet = currentTrackIds.toSet()
        val targetTrackIdSet = mutableSetOf<Long>()
        var unresolvedCount = 0

        val tracksToAdd = mutableListOf<TrackAddToTagRequest>()
        val tracksToRemove = mutableSetOf<Long>()

        for (item in snapshot.items) {
            val resolved = TrackIdResolver.resolveTrackId(
                playlistService,
                source,
                item
            )

            if (resolved == null) {
                unresolvedCount++
                continue
            }

            // A track listed several times is added or kept only once here; surplus copies are
            // handled by reorderPlaylist.
            if (!targetTrackIdSet.add(resolved)) continue

            if (resolved !in currentTrackIdSet) {
                // A resolved id with no local track counts as unresolved. It leaves the target
                // set, so a later copy of the same item is checked and counted again.
                if (playlistService.getTrackById(resolved) == null) {
                    targetTrackIdSet -= resolved
                    unresolvedCount++
                    continue
                }

                val idAtSource = item.idAtSource
                // A platform id is passed only when the item carries one and the source is not
                // Tangle.
                val platformId = if (item.hasPlatformId && source !is Source.Tangle) {
                    idAtSource
                } else {
                    null
                }

                tracksToAdd.add(TrackAddToTagRequest(resolved, platformId))
            }
        }

        val onlineTrackIds = remoteSnapshot?.items?.mapNotNullTo(mutableSetOf()) { item ->
            TrackIdResolver.resolveTrackId(playlistService, source, item)
        }
        // Without remoteSnapshot every extra track is removed; with it, only tracks that also
        // resolve from the remote snapshot are removed.
        tracksToRemove += (currentTrackIdSet - targetTrackIdSet).filter { trackId ->
            onlineTrackIds == null || trackId in onlineTrackIds
        }

        if (tracksToAdd.isNotEmpty() || tracksToRemove.isNotEmpty()) {
            logger.info("LocalListEdits") {
                "Local edit of ${source.type.name}:${tag.source.id} adds=${tracksToAdd.size} " +
                    "removes=${tracksToRemove.size}"
            }

            // All removals run before the single batched add.
            runMaybeCaptured(withoutCaptureSync) {
                for (trackId in tracksToRemove) {
                    playlistService.removeTag(trackId, tag)
                }

                if (tracksToAdd.isNotEmpty()) {
                    playlistService.addTagToTracks(tracksToAdd, tag)
                }
            }
        }

        // reorderPlaylist fetches a fresh snapshot, so its copy counts include the adds and
        // removes above.
        if (tag.capabilities.hasOrder) {
            reorderPlaylist(tag, snapshot, withoutCaptureSync, remoteSnapshot)
        }

        if (tag.capabilities.hasOrder && tag.capabilities.canReorder) {
            applyLocalEdits(tag, snapshot, withoutCaptureSync)
        }

        return unresolvedCount
    }

    /**
     * Moves local entries so their order matches [snapshot]. Entries that are already in
     * order relative to each other stay put; the rest are moved one by one, from the back,
     * in front of their successor in the desired order.
     */
    private suspend fun applyLocalEdits(
        tag: Tag,
        snapshot: TagSnapshot,
        withoutCaptureSync: Boolean,
    ) {
        val source = tag.source.source

        // Fetched again so the order reflects the duplicate removals just applied.
        val currentSnapshot = fetchSnapshot(tag) ?: return

        val currentOrder = indexOccurrences(source, currentSnapshot.items)
        val currentSet = currentOrder.toSet()

        // Desired order, limited to entries that exist in the current snapshot.
        val desired = indexOccurrences(source, snapshot.items)
            .filter { it in currentSet }
        val desiredSet = desired.toSet()

        val stable = currentOrder.filter { it in desiredSet }
        // Only the relative order of shared entries matters, so matching lists need no moves.
        if (stable == desired) return

        // Entries on the longest increasing run of current indices are already in order
        // and need no move.
        val stableIndexOf = stable.withIndex().associate { (index, key) -> key to index }
        // Example: stable [a, b, c] and desired [b, c, a] map to [1, 2, 0]. The run [1, 2] keeps b
        // and c in place, and only a moves.
        val stableIndices = TrackIdResolver.longestIncreasingSubsequence(desired.map { stableIndexOf.getValue(it) })
        val stableSet = stableIndices.map { desired[it] }.toSet()

        // Local order, updated after each move so occurrence counts match the stored entries.
        val local = currentOrder.toMutableList()
        var movedCount = 0
        // Walking from the back means each successor is already in its final place when it is used
        // as the anchor.
        for (i in desired.indices.reversed()) {
            val track = desired[i]
            if (track in stableSet) continue

            val nextTrack = desired.getOrNull(i + 1)

            val moveResult = runMaybeCaptured(withoutCaptureSync) {
                // Place in front of the successor in desired order, or at the end when there is none.
                val precedingId = track.first
                // Counted from local rather than taken from the pair, because earlier moves change
                // how many same-id entries precede it.
                val precedingOccurrence = countPrecedingSameId(local, track)
                val anchorId = nextTrack?.first
                val anchorOccurrence = if (nextTrack != null) countPrecedingSameId(local, nextTrack) else 0

                playlistService.moveTrackInPlaylist(
                    trackId = precedingId,
                    trackIdAtSource = "",
                    playlistTag = tag,
                    trackIdOccurrence = precedingOccurrence,
                    beforeTrackId = anchorId,
                    beforeTrackIdAtSource = "",
                    beforeTrackIdOccurrence = anchorOccurrence
                )
            }

            // The first failed move stops all further moves, and the success count is not logged.
            if (moveResult.isLeft()) {
                logger.warn("LocalListEdits") {
                    "Could not move track ${track.first} in ${source.type.name}:${tag.source.id}"
                }
                return
            }

            local.remove(track)
            // The index is looked up after the removal, so the track lands directly before its
            // successor.
            if (nextTrack == null) local.add(track) else local.add(local.indexOf(nextTrack), track)
            movedCount++
        }

        logger.info("LocalListEdits") {
            "Moved $movedCount tracks in ${source.type.name}:${tag.source.id}"
        }
    }

    /**
     * Removes local copies of a track beyond the number of times it appears in [snapshot].
     * The earliest copies by position are kept. With [remoteSnapshot], only copies at
     * positions present in it are removed.
     */
    private suspend fun reorderPlaylist(
        tag: Tag,
        snapshot: TagSnapshot,
        withoutCaptureSync: Boolean,
        remoteSnapshot: TagSnapshot?,
    ) {
        val source = tag.source.source

        val currentSnapshot = fetchSnapshot(tag) ?: return

        // Number of times each track appears in the target snapshot.
        val targetOccurrences = mutableMapOf<Long, Int>()
        for (item in snapshot.items) {
            TrackIdResolver.resolveTrackId(playlistService, source, item)?.let { id ->
                targetOccurrences[id] = (targetOccurrences[id] ?: 0) + 1
            }
        }

        // Positions listed in the remote snapshot. A surplus copy is removed only if its position
        // appears here.
        val proofPositions = remoteSnapshot?.items?.mapTo(mutableSetOf()) { it.position }

        val claimed = mutableMapOf<Long, Int>()
        val updates = mutableListOf<Pair<Long, Int>>()

        // Sorted by position so the earliest copies claim the allowed count and are kept.
        for (item in currentSnapshot.items.sortedBy { it.position }) {
            val resolvedId = TrackIdResolver.resolveTrackId(playlistService, source, item) ?: continue
            // Tracks absent from the target are left to syncPlaylist.
            val maxTake = targetOccurrences[resolvedId] ?: continue

            val claimedCopies = claimed[resolvedId] ?: 0
            // A copy is counted even when it stays because its position is missing from the remote
            // snapshot.
            claimed[resolvedId] = claimedCopies + 1

            // Example: the target lists track 7 twice and local copies sit at positions 3, 5 and
            // 9, so only position 9 is removed.
            if (claimedCopies >= maxTake && (proofPositions == null || item.position in proofPositions)) {
                updates.add(resolvedId to item.position)
            }
        }

        if (updates.isEmpty()) return

        logger.info("LocalListEdits") {
            "Removing ${updates.size} extra copies from ${source.type.name}:${tag.source.id}"
        }

        runMaybeCaptured(withoutCaptureSync) {
            updates.forEach { (trackId, position) ->
                playlistService.removePlaylistEntryByPosition(tag, trackId, position)
            }
        }
    }

    private suspend fun fetchSnapshot(tag: Tag): TagSnapshot? =
        snapshotClient.getTagSnapshot(tag.source.id, tag.source.source)?.snapshot

    /**
     * Resolves each item to its track and pairs it with how many earlier items share that
     * track. Unresolved items are skipped.
     */
    private suspend fun indexOccurrences(
        source: Source,
        items: List<SnapshotItem>,
    ): List<Pair<Long, Int>> {
        val seen = mutableMapOf<Long, Int>()
        val indexed = mutableListOf<Pair<Long, Int>>()
        for (item in items) {
            val id = TrackIdResolver.resolveTrackId(playlistService, source, item) ?: continue
            // Example: items a, b, a become (a,0), (b,0), (a,1).
            val occurrence = seen[id] ?: 0
            seen[id] = occurrence + 1
            indexed += id to occurrence
        }
        return indexed
    }

    private suspend fun <T> runMaybeCaptured(withoutCaptureSync: Boolean, body: suspend () -> T): T =
        if (withoutCaptureSync) body() else playlistService.withoutCollectionSyncCapture(body)

    private fun countPrecedingSameId(sequence: List<Pair<Long, Int>>, key: Pair<Long, Int>): Int =
        sequence.subList(0, sequence.indexOf(key)).count { it.first == key.first }

    private companion object
}
