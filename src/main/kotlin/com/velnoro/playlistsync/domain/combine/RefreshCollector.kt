/*
 * On each emitted signal, asks the combiner whether a refresh is needed and, if so, refreshes its
 * sources, logging a failure instead of ending collection.
 */
package com.velnoro.playlistsync.domain.combine

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshCollector(
    private val combiner: TrackMatchCombiner
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        refreshIfNeeded(value)
    }

    private suspend fun refreshIfNeeded(value: Unit) {
        if (!combiner.needsRefresh()) return
        runCatching { combiner.refreshSources() }
            .onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                combiner.lifecycleLogger.log(
                    "CombineTrackMatching"
                ) { "refresh failed: ${throwable.message}" }
            }
    }
}
