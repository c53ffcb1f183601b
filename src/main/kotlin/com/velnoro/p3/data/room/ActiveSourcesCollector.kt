/*
 * Passes each emitted source list downstream with Disabled sources removed, keeping the order of
 * the rest.
 */
package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.SourceInfo
import com.velnoro.djlibrary.domain.core.SourceStatus
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveSourcesCollector(
    private val downstream: FlowCollector<List<SourceInfo>>,
) : FlowCollector<List<SourceInfo>> {
    override suspend fun emit(value: List<SourceInfo>) {
        // An empty or all-disabled list is still emitted, as an empty list.
        downstream.emit(value.filter { it.status != SourceStatus.Disabled })
    }
}
