package com.velnoro.playlistsync.domain.combine

/** Suspend body that runs [CrossSourceCombiner.reconcileNotConnected]. */
internal class SecondRefreshLambda(private val combiner: CrossSourceCombiner) {
    suspend operator fun invoke() = runSuspend()

    private suspend fun runSuspend() {
        // Suspends until reconcileNotConnected returns; any exception propagates to the caller.
        combiner.reconcileNotConnected()
    }
}
