/*
 * Wraps a numeric flow so each number a collector receives arrives as false through
 * SyncStatusCollector.
 */
package com.velnoro.domain.sync.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SyncStatusFlow(private val source: Flow<Number>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SyncStatusCollector(collector))
    }
}
