package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.SourceGroupInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveUserFacingInstancesFlow<T>(
    private val upstream: Flow<T>
) : Flow<List<SourceGroupInfo>> {

    override suspend fun collect(collector: FlowCollector<List<SourceGroupInfo>>) {
        // Each collection wraps the downstream collector anew, so upstream runs once per
        // collector.
        upstream.collect(ObserveUserFacingInstancesCollector(collector))
    }
}
