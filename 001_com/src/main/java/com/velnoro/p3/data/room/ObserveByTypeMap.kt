package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.SourceInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold wrapper: every collect subscribes to the upstream flow afresh and maps each list.
 */
class ObserveByTypeMap(
    private val flow: Flow<List<SourceInfo>>,
    private val repository: SqlSourceInstanceRepository,
) : Flow<List<SourceInfo>> {
    override suspend fun collect(collector: FlowCollector<List<SourceInfo>>) =
        flow.collect(ObserveByTypeMapCollector(collector, repository))
}
