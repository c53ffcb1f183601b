/*
 * A flow that collects upstream source lists through ActiveSourcesCollector, so its collectors
 * only receive sources that are not Disabled.
 */
package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.SourceInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveSourcesFlow(
    private val upstream: Flow<List<SourceInfo>>,
) : Flow<List<SourceInfo>> {
    override suspend fun collect(collector: FlowCollector<List<SourceInfo>>) {
        upstream.collect(ActiveSourcesCollector(collector))
    }
}
