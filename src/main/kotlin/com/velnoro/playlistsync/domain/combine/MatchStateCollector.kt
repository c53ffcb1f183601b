package com.velnoro.playlistsync.domain.combine

import kotlinx.coroutines.flow.FlowCollector

/** Subscription body for the match flow. Calls [TrackMatchCombiner.refreshSources] on every
 * emitted value. */
internal class MatchStateCollector(private val combiner: TrackMatchCombiner) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = handleFlag(value)

    /**
     * The flag is ignored, so false values must be filtered upstream, as MappedMatchFlow does.
     */
    private suspend fun handleFlag(@Suppress("UNUSED_PARAMETER") flag: Boolean) {
        combiner.refreshSources()
    }
}
