/*
 * Wraps the coordinator's watchSharedIds call as one suspending step, suspending until it returns.
 */
package com.velnoro.p3.domain.sharedplaylist

internal suspend fun SharedPlaylistCoordinator.runWatchSharedIdsStep() {
    watchSharedIds()
}
