/*
 * Re-emits each source list as a single Unit, so collectors learn only that the source emitted.
 */
package com.velnoro.domain.sharedplaylist

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SharedSignalFlow(
    private val source: Flow<List<Any>>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect { collector.emit(Unit) }
    }
}
