package com.velnoro.p3.domain.sharedplaylist

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Polling loop that joins the scoped list at `defaults.pollInterval`.
 * The first iteration runs immediately; the loop ends once [scope] is
 * no longer active.
 */
internal suspend fun SharedPlaylistCoordinator.pollUntilInactive(
    scope: CoroutineScope,
    listKey: String,
) {
    // First tick joins immediately; later ticks wait the configured interval.
    var firstTick = true
    while (true) {
        if (firstTick) {
            firstTick = false
        } else {
            delay(defaults.pollInterval)
        }
        // Checked after the delay, so a scope that stops during the wait starts no further join.
        if (!scope.isActive) {
            break
        }
        // The next delay starts only after this join returns, so each period is pollInterval plus
        // join time.
        joinPlaylist(listKey)
    }
}
