package com.velnoro.playlistsync.domain.combine

/** Suspend body that runs [TrackMatchCombiner.collectNotConnectedSources]. */
internal class SecondRefreshLambda(private val combiner: TrackMatchCombiner) {
    suspend operator fun invoke() = runSuspend()

    private suspend fun runSuspend() {
        // Suspends until collectNotConnectedSources returns; any exception propagates to the caller.
        combiner.collectNotConnectedSources()
    }
}
