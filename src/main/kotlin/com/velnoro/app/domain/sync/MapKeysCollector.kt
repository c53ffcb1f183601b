package com.velnoro.app.domain.sync

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that maps a map emission to its keys set.
 */
class MapKeysCollector(
    private val collector: FlowCollector<Set<*>>
) : FlowCollector<Map<*, *>> {
    override suspend fun emit(value: Map<*, *>) {
        // Values are dropped, and an empty map still emits an empty set.
        collector.emit(value.keys)
    }
}
