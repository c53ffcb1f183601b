package com.velnoro.domain.sync.live

import kotlinx.coroutines.flow.FlowCollector

/**
 * Set contents are never read, so an empty set still emits true.
 */
class SetSyncStatusCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Set<*>> {
    override suspend fun emit(value: Set<*>) {
        // Every incoming set maps to true.
        collector.emit(true)
    }
}
