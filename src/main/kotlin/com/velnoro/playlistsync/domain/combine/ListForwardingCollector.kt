/*
 * Emits one Unit downstream for each list received, discarding the list's contents.
 */
package com.velnoro.playlistsync.domain.combine

import kotlinx.coroutines.flow.FlowCollector

class ListForwardingCollector(
    private val collector: FlowCollector<Unit>,
) : FlowCollector<List<Any?>> {
    override suspend fun emit(value: List<Any?>) {
        collector.emit(Unit)
    }
}
