/*
 * Emits one Unit downstream for each Long received, ignoring the number itself.
 */
package com.velnoro.playlistsync.domain.combine

import kotlinx.coroutines.flow.FlowCollector

class NumberForwardingCollector(
    private val collector: FlowCollector<Unit>,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        collector.emit(Unit)
    }
}
