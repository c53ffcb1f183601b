/*
 * Turns every list that arrives from upstream into a one-element list holding the repository's
 * synthetic source, without reading the incoming list.
 */
package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.SourceInfo
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import kotlinx.coroutines.flow.FlowCollector

class ObserveByTypeCollector(
    private val collector: FlowCollector<List<SourceInfo>>,
    private val repository: SqlSourceInstanceRepository
) : FlowCollector<List<SourceInstanceEntity>> {
    /**
     * An empty upstream list still sends one synthetic source, and nothing is sent until upstream
     * emits.
     */
    override suspend fun emit(value: List<SourceInstanceEntity>) {
        // Each upstream list is replaced by the single synthetic source.
        collector.emit(listOf(repository.syntheticTangleSourceInfo()))
    }
}
