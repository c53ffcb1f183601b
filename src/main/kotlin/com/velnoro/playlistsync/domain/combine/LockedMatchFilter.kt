package com.velnoro.playlistsync.domain.combine

import kotlinx.coroutines.sync.withLock

class LockedMatchFilter(
    private val readyKeys: Set<TrackKey>,
    private val combiner: CrossSourceCombiner,
) {
    // False as soon as a locked key is already held in the combiner's store.
    suspend fun runWith(
        baseMap: Map<TrackKey, TrackMatchState>,
        hasConnectivity: Boolean,
        sourceOffline: Boolean,
    ): Boolean {
        // The key check runs only when connectivity exists and the source is offline. Otherwise
        // this always passes.
        if (!hasConnectivity || !sourceOffline) return true
        for (key in readyKeys) {
            // Keys missing from baseMap are skipped.
            val status = baseMap[key]?.status ?: continue
            // The lock is taken only for locked statuses and is held just for the membership test.
            if (status.isLocked && combiner.mutex.withLock { key in combiner.matchStatusStore }) {
                return false
            }
        }
        return true
    }
}
