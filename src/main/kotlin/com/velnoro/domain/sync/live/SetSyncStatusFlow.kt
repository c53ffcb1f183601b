/*
 * Turns a flow of sets into a Boolean flow where every emitted set becomes true.
 */
package com.velnoro.domain.sync.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SetSyncStatusFlow(private val source: Flow<Set<*>>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SetSyncStatusCollector(collector))
    }
}
