/*
 * Turns a flow of nullable source rows into a flow of nullable domain sources, with
 * ObserveByIdCollector converting each row.
 */
package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.SourceInfo
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveByIdFlowAlt(
    private val upstream: Flow<SourceInstanceEntity?>,
    private val repository: SqlSourceInstanceRepository
) : Flow<SourceInfo?> {
    override suspend fun collect(collector: FlowCollector<SourceInfo?>) {
        // A new wrapper is built for each collector, and this suspends until upstream completes.
        upstream.collect(ObserveByIdCollector(collector, repository))
    }
}
