/*
 * Adapts a Long flow into a Unit flow that signals once per upstream number, via
 * NumberForwardingCollector.
 */
package com.velnoro.playlistsync.domain.combine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NumberToUnitFlow(
    private val upstream: Flow<Long>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(NumberForwardingCollector(collector))
    }
}
