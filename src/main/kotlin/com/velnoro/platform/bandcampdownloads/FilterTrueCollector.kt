package com.velnoro.platform.bandcampdownloads

import kotlinx.coroutines.flow.FlowCollector

/** Forwards only emissions where the value is `true` to [downstream]. */
class FilterTrueCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Repeated true values are each forwarded, not deduplicated.
        if (value) downstream.emit(value)
    }
}
