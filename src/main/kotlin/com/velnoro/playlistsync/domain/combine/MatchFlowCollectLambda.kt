package com.velnoro.playlistsync.domain.combine

/** Collects the combiner's match flow, keeping only true values, into a [MatchStateCollector]. */
internal class MatchFlowCollectLambda(private val combiner: CrossSourceCombiner) {
    suspend operator fun invoke() = runSuspend()

    private suspend fun runSuspend() {
        // Returns only when the match flow completes; each true value triggers a refresh.
        MappedMatchFlow(combiner.platformClient.matchFlow()).collect(MatchStateCollector(combiner))
    }
}
