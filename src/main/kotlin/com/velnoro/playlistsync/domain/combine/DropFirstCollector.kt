/*
 * Collects the combiner's ticker flow, skipping its first tick, through TrueMatchFlow into a
 * RefreshFailureCollector.
 */
package com.velnoro.playlistsync.domain.combine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop

class DropFirstCollector(
    private val combiner: CrossSourceCombiner,
) {
    suspend fun runOn(scope: CoroutineScope) {
        // Only ticks after the first reach the collector.
        val upstream = combiner.ticker.tickFlow.drop(1)
        TrueMatchFlow(upstream).collect(
            RefreshFailureCollector(scope, combiner)
        )
    }
}
