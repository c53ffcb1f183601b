package com.velnoro.app.domain.sync

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant

internal object SyncTimeCalculator {

    /**
     * Computes the latest added time for each track across all platforms using a multi-anchor
     * interpolation algorithm.
     *
     * Tracks that already have a saved time are only included when the computed time is later.
     * New tracks are anchored to the snapshot time (ceiling), while existing tracks are
     * placed relative to the nearest preceding synced anchor.
     */
    fun computeLatestTimes(
        lists: List<EstimatedAddedAtList>,
        syncedAt: Map<String, Instant>,
        defaultCeiling: Instant,
        defaultFloor: Instant
    ): Map<String, Instant> {
        val mergedFreshTimes = mutableMapOf<String, Instant>()

        for (list in lists) {
            // Several lists may hold the same id; the latest time across them wins.
            val platformTimes = computeTimesPerSource(list, syncedAt, defaultCeiling, defaultFloor)
            platformTimes.forEach { (id, time) ->
                mergedFreshTimes[id] = maxOf(mergedFreshTimes[id] ?: time, time)
            }
        }

        // Only include track IDs that have not been synced yet,
        // or whose inferred time is newer than the saved one.
        return mergedFreshTimes.mapNotNull { (id, inferredTime) ->
            val savedTime = syncedAt[id]
            // An inferred time equal to the saved one is dropped, so only strictly later times are
            // returned.
            when {
                // Brand new track
                savedTime == null -> id to inferredTime

                // Re-sync only if the new discovery is later than what we have
                inferredTime > savedTime -> id to inferredTime

                // Existing and synced, don't touch it
                else -> null
            }
        }.toMap()
    }

    private fun computeTimesPerSource(
        list: EstimatedAddedAtList,
        syncedAt: Map<String, Instant>,
        defaultCeiling: Instant,
        defaultFloor: Instant
    ): Map<String, Instant> {
        val playlist = list.itemsNewestFirst
        // An empty list contributes no times.
        if (playlist.isEmpty()) return emptyMap()

        // [ceiling, ..., floor]
        val ceiling = minOf(list.ceiling ?: defaultCeiling, defaultCeiling)
        // Floor is clamped into [defaultFloor, ceiling]; e.g. defaultFloor 100, list floor 50 and
        // ceiling 80 give a floor of 80.
        val floor = minOf(maxOf(list.floor ?: defaultFloor, defaultFloor), ceiling)
        // Index of the first item that is not new and already has a saved time; null when no item
        // has one.
        val firstUnknownIndex = playlist.indices.firstOrNull { findFirstUnsynced(playlist, syncedAt, it) != null }
        val result = mutableMapOf<String, Instant>()
        val minAnchors = arrayOfNulls<Instant>(playlist.size)
        var anUploadedAt: Instant? = null

        var nearEnd: Instant? = null
        // Walks from the end, so each bound sees the latest upload time at or after its index and
        // the time of the item after it.
        for (i in playlist.indices.reversed()) {
            val item = playlist[i]
            val uploadedAt = item.uploadedAt
            if (uploadedAt != null) {
                nearEnd = maxOf(nearEnd ?: uploadedAt, uploadedAt)
            }
            // New items get no bound and do not raise the lower limit of earlier items.
            if (item.isNewSinceLastSync) continue

            // The latest of the floor, the upload times from here to the end and the next item's time.
            val bound = listOfNotNull(
                floor,
                nearEnd,
                anUploadedAt?.plus(1.milliseconds) // must be later than the previous item
            ).max()
            minAnchors[i] = bound
            // Passes the saved time, or else the bound, on; e.g. a saved time of 200 at index 3
            // makes index 2's bound at least 201.
            anUploadedAt = findFirstUnsynced(playlist, syncedAt, i) ?: bound
        }

        var previousAnchor: Pair<Int, Instant>? = null

        for ((i, item) in playlist.withIndex()) {
            // Use the saved time of this item as an anchor, if it has one
            val anchor = findFirstUnsynced(playlist, syncedAt, i)
                .let {
                    if (it == null) return@let null
                    i to it
                }

            // Items with a saved time only anchor later positions and get no entry in the result.
            if (anchor != null) {
                previousAnchor = anchor
            } else {
                // E.g. an anchor of 1000 at index 2 gives index 4 the smaller of 998 and its
                // bound.
                val computedTime =
                    if (item.isNewSinceLastSync ||
                        (firstUnknownIndex != null && i < firstUnknownIndex)
                    ) {
                        // New track or one before the first anchored item: count down from the ceiling
                        ceiling - i.milliseconds
                    } else {
                        // Count down from the previous anchor, capped by this position's bound
                        minOf(
                            minAnchors[i] ?: floor,
                            previousAnchor?.let { (anchorIndex, anchorTime) ->
                                anchorTime - (i - anchorIndex).milliseconds
                            } ?: (ceiling - i.milliseconds)
                        )
                    }
                result[item.idAtSource] = computedTime
            }
        }
        return result
    }

    /**
     * Returns the saved time only for items not new since last sync; a new item yields null even
     * when syncedAt holds its id.
     */
    private fun findFirstUnsynced(
        list: List<EstimatedAddedAtList.Item>,
        syncedAt: Map<String, Instant>,
        from: Int
    ): Instant? = list[from]
        .takeIf { !it.isNewSinceLastSync }
        ?.let { syncedAt[it.idAtSource] }
}
