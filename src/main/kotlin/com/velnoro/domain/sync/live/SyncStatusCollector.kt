/*
 * Maps every numeric emission to false downstream; the number is converted but its value is
 * discarded.
 */
package com.velnoro.domain.sync.live

import kotlinx.coroutines.flow.FlowCollector

class SyncStatusCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Number> {
    override suspend fun emit(value: Number) {
        // Every incoming value maps to false.
        value.toLong()
        collector.emit(false)
    }
}
