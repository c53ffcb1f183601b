/*
 * Presents a flow of source lists as a flow of source groups. Collecting it collects the upstream
 * and hands every emission to an ObserveUserFacingInstancesCollector, which wraps the downstream
 * collector.
 */
package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.SourceGroupInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import com.velnoro.djlibrary.domain.core.SourceInfo

internal class ObserveUserFacingInstancesFlow(
    private val upstream: Flow<List<SourceInfo>>
) : Flow<List<SourceGroupInfo>> {

    /**
     * The flow is cold: each call to collect starts its own upstream collection, and nothing is
     * shared or cached between collectors.
     */
    override suspend fun collect(collector: FlowCollector<List<SourceGroupInfo>>) {
        upstream.collect(ObserveUserFacingInstancesCollector(collector))
    }
}
