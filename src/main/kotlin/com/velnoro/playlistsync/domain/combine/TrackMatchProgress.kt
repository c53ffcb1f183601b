package com.velnoro.playlistsync.domain.combine

import com.velnoro.djlibrary.domain.core.SourceType

/**
 * Combine progress summary, with counts summed over a set of track match states.
 * [stopped] is supplied by the caller; the counts come from the states' statuses.
 */
data class TrackMatchProgress(
    val total: Int = 0,
    val inProgress: Int = 0,
    val found: Int = 0,
    val needsCheck: Int = 0,
    val notFound: Int = 0,
    val stopped: Boolean = false,
    val platforms: Set<SourceType> = emptySet(),
    val waitingForConnection: Int = 0,
    val failed: Int = 0,
) {
    /** Targets that are no longer in progress. */
    val remaining: Int get() = total - inProgress

    /**
     * True when there is work in progress and the job has not been stopped.
     */
    val isRunning: Boolean get() = inProgress > 0 && !stopped
}
