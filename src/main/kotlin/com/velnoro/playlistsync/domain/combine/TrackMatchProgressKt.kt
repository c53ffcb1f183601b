/*
 * Folds a collection of track match states into one TrackMatchProgress by counting statuses into
 * buckets, with the stopped flag passed through from the caller.
 */
package com.velnoro.playlistsync.domain.combine

/**
 * An empty collection gives all-zero counts and no platforms; DuplicateMerged counts as found
 * alongside isFound statuses.
 */
internal fun summarize(states: Collection<TrackMatchState>, stopped: Boolean) =
    TrackMatchProgress(
        total = states.size,
        inProgress = states.count { it.status.isInProgress() },
        found = states.count { it.status.isFound() || it.status == TrackMatchStatus.DuplicateMerged },
        needsCheck = states.count { it.status == TrackMatchStatus.Possible },
        notFound = states.count {
            // These three statuses all fall into the single notFound count.
            it.status == TrackMatchStatus.NotFound ||
                it.status == TrackMatchStatus.NotOnPlatform ||
                it.status == TrackMatchStatus.NotInLibrary
        },
        stopped = stopped,
        // Every state's target platform counts, whether or not it has a target tag id.
        platforms = states.mapTo(mutableSetOf()) { it.targetSourceType },
        waitingForConnection = states.count {
            it.status == TrackMatchStatus.WaitingForConnection
        },
        failed = states.count { it.status == TrackMatchStatus.Failed },
    )
