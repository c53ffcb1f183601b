package com.velnoro.p3.di

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filter

/**
 * Adapts a Flow<Boolean?> to a Flow<Boolean> by dropping null values.
 */
class BooleanFlowAdapter(
    private val source: Flow<Boolean?>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Drop nulls, then forward the remaining values
        source.filter { it != null }.collect {
            // Cannot throw: the filter above lets only non-null values through to this block.
            collector.emit(it!!)
        }
    }
}
