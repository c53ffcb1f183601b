package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TrackRepository

/**
 * Reconcile what the platform tells us about the library's current state against what the
 * library knows about itself. The carryover snapshot, if any, is merged into the current one,
 * and every platform-backed item's trackId is resolved again against the library.
 */

/** Combine the platform's current snapshot with our carryover sentinel and resolve every
 *  item's trackId against the library. Snapshots from Tangle pass through unchanged. */
suspend fun reconcileSnapshot(
    trackRepository: TrackRepository,
    platformCurrent: TagSnapshot?,
    carryover: TagSnapshot?,
): TagSnapshot? {
    // A null or Tangle snapshot is returned as is, and the carryover is ignored.
    if (platformCurrent == null || platformCurrent.source is Source.Tangle) return platformCurrent

    val current = if (carryover == null) platformCurrent else {
        com.velnoro.app.domain.sync.SyncProcessorHelpers.merger.merge(platformCurrent, carryover)
    }

    // trackId is looked up again for every platform-backed item; it becomes null if nothing matches
    val idsAtSourceToMatch = (current.items + (current.combinedWrite ?: emptyList()))
        .filter { it.hasPlatformId }
        .map { it.idAtSource }
        .distinct()

    // The repository is not called when there is nothing to look up. Lookups always use the
    // platform snapshot's source, not the carryover's.
    val resolvedIdsBySource =
        if (idsAtSourceToMatch.isEmpty()) emptyMap()
        else trackRepository.findTrackIdsBySource(platformCurrent.source, idsAtSourceToMatch)

    // Library track ids already held by carried-over items without a platform id; a resolved id
    // that matches one of these is dropped.
    val carriedLibTrackIds: Set<Long> =
        carryover?.items.orEmpty()
            .filter { !it.hasPlatformId }
            .mapNotNull { it.trackId }
            .toSet()

    val remappedItems =
        current.items.map { item ->
            remapTrackId(resolvedIdsBySource, carriedLibTrackIds, item)
        }
    val remappedCombined =
        current.combinedWrite?.map { item ->
            remapTrackId(resolvedIdsBySource, carriedLibTrackIds, item)
        }

    // A null combinedWrite stays null.
    return current.copy(items = remappedItems, combinedWrite = remappedCombined)
}

private fun remapTrackId(
    resolvedIdsBySource: Map<String, Long>,
    carriedLibTrackIds: Set<Long>,
    item: SnapshotItem,
): SnapshotItem {
    // Same filter as the lookup list, so every remapped item had its idAtSource looked up. An item
    // whose resolved id, say 7, is already held by a carried-over item gets a null trackId.
    if (!item.hasPlatformId) {
        return item
    }
    return item.copy(
        trackId = resolvedIdsBySource[item.idAtSource]?.takeUnless { it in carriedLibTrackIds },
    )
}

/** When the bundle reuses a base snapshot, clear the trackId and platform id of every
 *  platform-backed item and drop the combined write. */
fun clearPlatformIds(bundle: PlatformSnapshotBundle): PlatformSnapshotBundle {
    // Bundles that do not reuse a base are returned unchanged.
    if (!bundle.reusedBase) return bundle
    val snapshot = bundle.snapshot
    // Items without a platform id keep their trackId.
    val cleared = snapshot.items.map { if (it.hasPlatformId) it.copy(trackId = null, idAtSource = "") else it }
    return bundle.copy(snapshot = snapshot.copy(items = cleared, combinedWrite = null))
}
