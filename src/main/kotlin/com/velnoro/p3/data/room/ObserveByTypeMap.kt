/*
 * Adapts a flow of SourceInstanceEntity lists into a flow of SourceInfo lists by routing each
 * upstream emission through ObserveByTypeMapCollector.
 */
package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.SourceInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import com.velnoro.p3.data.room.entities.SourceInstanceEntity

class ObserveByTypeMap(
    private val flow: Flow<List<SourceInstanceEntity>>,
    private val repository: SqlSourceInstanceRepository,
) : Flow<List<SourceInfo>> {
    /**
     * Each collect call subscribes to the upstream flow again, with a new collector.
     */
    override suspend fun collect(collector: FlowCollector<List<SourceInfo>>) =
        flow.collect(ObserveByTypeMapCollector(collector, repository))
}
