/*
 * Wraps a combiner so that invoking an instance suspends until observeRegistry returns, letting
 * any exception propagate.
 */
package com.velnoro.playlistsync.domain.combine

/** Suspend body that runs [CrossSourceCombiner.observeRegistry]. */
internal class FirstRefreshLambda(private val combiner: CrossSourceCombiner) {
    suspend operator fun invoke() = runSuspend()

    private suspend fun runSuspend() {
        combiner.observeRegistry()
    }
}
