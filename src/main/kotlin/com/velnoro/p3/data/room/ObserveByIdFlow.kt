/*
 * Adapts a flow of nullable source rows into a flow of nullable domain sources by wrapping each
 * downstream collector in an ObserveByIdCollector.
 */
package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.SourceInfo
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveByIdFlow(
    private val upstream: Flow<SourceInstanceEntity?>,
    private val repository: SqlSourceInstanceRepository
) : Flow<SourceInfo?> {
    override suspend fun collect(collector: FlowCollector<SourceInfo?>) {
        // Each collect call collects upstream again, with a new wrapper for each collector.
        upstream.collect(ObserveByIdCollector(collector, repository))
    }
}
