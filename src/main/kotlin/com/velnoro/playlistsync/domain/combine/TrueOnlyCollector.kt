package com.velnoro.playlistsync.domain.combine

import kotlinx.coroutines.flow.FlowCollector

/** Collector that only forwards true values. See [MappedMatchFlow]. */
internal class TrueOnlyCollector(
    private val collector: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False values are dropped without reaching the downstream collector or suspending.
        if (!value) return
        collector.emit(value)
    }

}
