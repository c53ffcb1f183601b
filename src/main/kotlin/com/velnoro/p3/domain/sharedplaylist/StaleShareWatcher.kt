package com.velnoro.p3.domain.sharedplaylist

import kotlinx.coroutines.flow.filter

/**
 * Stale-share watcher — every `true` from the analytics stale signal
 * triggers a join of the scoped list.
 */
internal suspend fun SharedPlaylistCoordinator.watchStaleShares(listKey: String) {
    // False values are dropped. Each repeated true triggers another join, one after another.
    analytics.staleSignals()
        .filter { it }
        .collect { joinPlaylist(listKey) }
}
