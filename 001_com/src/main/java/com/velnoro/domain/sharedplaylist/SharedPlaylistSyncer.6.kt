package com.velnoro.domain.sharedplaylist

import arrow.core.Either
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistState
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sharedplaylist.SharedPlaylistSync.ItemRef
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.sharedplaylist.SharedPlaylistClient
import kotlinx.coroutines.sync.Mutex
import kotlin.time.Instant

class SharedPlaylistSyncer(
    private val platform: SharedPlaylistClient,
    private val trackRepository: TrackRepository,
    private val trackSyncer: SharedTrackMaterializer,
    private val stateStore: SharedPlaylistStore,
    private val logger: Logger2,
) {
    private val mutexes = mutableMapOf<String, Mutex>()
    private val lock = Mutex()

    private suspend fun syncTagPlaylist(
        tag: Tag,
        snapshot: List<SnapshotItem>,
        localRows: List<PlaylistPositionRow>,
        baseIds: List<String?>,
        remoteState: SharedPlaylistState,
        changedIds: MutableSet<Long>,
        preferRemote: Boolean,
    ): List<SharedPlaylistItemId>? {
        // --- Phase 1: Three-way merge ---
        val iterationPlan =
            SharedPlaylistSync
                .mergeItems(
                    localRows = localRows,
                    baseIds = baseIds,
                    remoteItems = remoteState.items,
                    remoteRemovedIds = remoteState.removedItemIds.toSet(),
                    preferRemote = preferRemote,
                ).toMutableList()

        // --- Phase 2: Materialize remote-only items ---
        // Materialize the track of each remote item. If a local item without an item id already holds
        // that track, merge the two entries of the iteration plan instead of adding the track again.
        val addedItemIds = mutableMapOf<SharedPlaylistItemId, TrackId>() // remote playlist item id → track id
        // Track ids already held by local items that carry an item id. A remote item whose track
        // is in this set gets no add request.
        val toAddFile =
            iterationPlan
                .filterIsInstance<ItemRef.LocalItem>()
                .filter { it.itemId != null }
                .map { localRows[it.rowIndex].trackId }
                .toMutableSet()
        // The plan changes inside this loop. A remote entry can take over a local row, and that
        // local entry is then removed.
        for ((iterationIndex, ref) in iterationPlan.withIndex()) {
            if (ref !is ItemRef.RemoteItem) continue

            // A remote item whose track cannot be materialized keeps its plan entry. No current
            // row matches it in phase 4, so it is dropped from the written order.
            val trackId = trackSyncer.materialize(track = ref.item.track) ?: continue

            // Only a local entry without an item id can absorb the remote item, and the first such
            // entry with the same track wins.
            val deduplicatedItemIndex =
                iterationPlan.indexOfFirst {
                    it is ItemRef.LocalItem && it.itemId == null && localRows[it.rowIndex].trackId == trackId
                }
            if (deduplicatedItemIndex != -1) {
                // The merged entry keeps the remote item's position in the plan but points at the
                // local row.
                iterationPlan[iterationIndex] = ItemRef.LocalItem(
                    rowIndex = (iterationPlan[deduplicatedItemIndex] as ItemRef.LocalItem).rowIndex,
                    itemId = ref.item.id,
                )
                iterationPlan.removeAt(deduplicatedItemIndex)
                toAddFile.add(trackId)
            } else {
                // add returns false when the track is already present, so a second remote item
                // with the same track gets no second add request.
                if (toAddFile.add(trackId)) {
                    addedItemIds[ref.item.id] = trackId
                }
            }
        }

        val playlistItems =
            remoteState.items.filter { addedItemIds.containsKey(it.id) }
        if (playlistItems.isNotEmpty()) {
            val request =
                playlistItems.map {
                    TrackAddToTagRequest(
                        trackId = addedItemIds.getValue(it.id),
                        value = null,
                        date = Instant.fromEpochMilliseconds(it.addedAtMs),
                        idFromSource = it.id,
                    )
                }
            val addResult =
                trackRepository.addTagToTracks(
                    tracksWithTags = request,
                    tag = tag,
                )

            // If this fails, still complete the sync.
            if (addResult is Either.Left) {
                logger.warn(tag = "SharedPlaylistSyncer") {
                    addFailureMessage(playlistItems, tag)
                }
            }
        }

        // --- Phase 3: Check exit condition (list didn't change locally during sync) ---
        // Read current snapshot of playlist.
        //
        // The snapshot holds positions with and without a track, so those without a trackId are
        // filtered out for the comparisons.
        val currentPositions = trackRepository.getPlaylistPositionsForTag(tag = tag)
        val currentShared = currentPositions.filter { it.trackId != null }
        // Compare current snapshot with the local snapshot we captured at sync start.
        // Newly added remote items are left out of the comparison.
        val currentTriples =
            currentShared
                .filter {
                    // Rows added in phase 2 were not in the snapshot, so including them would
                    // always fail the comparison.
                    it.playlistItemIdAtSource !in addedItemIds.keys
                }.map { it.toComparisonKey() }
        val snapshotTriples = snapshot.map { it.toComparisonKey() }
        // Any local edit since the snapshot ends the sync with null before anything is written.
        if (currentTriples != snapshotTriples) {
            logger.info(tag = "SharedPlaylistSyncer") {
                listChangedLocallyMessage(tag)
            }
            return null
        }

        // --- Phase 4: Write playlist ---
        val currentByItemId =
            currentShared.filter { it.playlistItemIdAtSource != null }.associateBy { it.playlistItemIdAtSource }
        // Local entries are read from the snapshot by row index, and remote entries from the rows
        // just read. Entries with no matching row drop out.
        val finalRows =
            iterationPlan.mapNotNull { ref ->
                when (ref) {
                    is ItemRef.LocalItem ->
                        snapshot.getOrNull(ref.rowIndex)?.copy(playlistItemIdAtSource = ref.itemId)
                    is ItemRef.RemoteItem ->
                        currentByItemId[ref.item.id]
                }
            }

        // NOTE: Only (sourceTrackId, item id) pairs are compared, not whole playlist items.
        val finalKeys = finalRows.map { it.sourceTrackId to it.playlistItemIdAtSource }
        val currentKeys = currentShared.map { it.sourceTrackId to it.playlistItemIdAtSource }
        // This is list equality, so a pure reorder also counts as changed.
        val playlistChanged = finalKeys != currentKeys

        // Remotely-added tracks always count as changed.
        changedIds.addAll(addedItemIds.values)

        // An unchanged order is not rewritten.
        if (playlistChanged) {
            // Write the final order, with the first field of each row blanked.
            trackRepository.replacePlaylistPositions(
                tag = tag,
                source = tangleSource,
                playlistPositions = finalRows.map { it.copy("") },
            )

            // Mark the tracks whose source track ids the differ reports.
            val stillPresentTrackIds =
                ListDiffer
                    .diffElements(
                        original = currentShared.mapNotNull { it.sourceTrackId },
                        updated = finalRows.mapNotNull { it.sourceTrackId }
                    )
            for (row in finalRows) {
                if (row.sourceTrackId in stillPresentTrackIds) {
                    row.trackId?.let { changedIds.add(it) }
                }
            }
        }

        // --- Phase 5: Capture item IDs ---
        return finalRows.mapNotNull { it.playlistItemIdAtSource }.filter { id ->
            remoteState.items.any { it.id == id }
        }
    }

    companion object {
        val tangleSource: Source.Tangle = Source.Tangle.UNKNOWN_SOURCE
    }
}
