/*
 * Adapts a flow of lists into a Unit flow, one Unit per upstream list, via
 * ListForwardingCollector.
 */
package com.velnoro.playlistsync.domain.combine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ListToUnitFlow(
    private val upstream: Flow<List<Any?>>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(ListForwardingCollector(collector))
    }
}
