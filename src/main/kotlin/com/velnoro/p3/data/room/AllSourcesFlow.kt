/*
 * A flow that turns each upstream list of stored source instances into a SourceInfo list, through
 * AllSourcesCollector and the shared repository.
 */
package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.SourceInfo
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AllSourcesFlow(
    private val upstream: Flow<List<SourceInstanceEntity>>,
    private val repository: SqlSourceInstanceRepository,
) : Flow<List<SourceInfo>> {
    override suspend fun collect(collector: FlowCollector<List<SourceInfo>>) {
        // Each collect call collects upstream afresh with its own AllSourcesCollector wrapper.
        upstream.collect(AllSourcesCollector(collector, repository))
    }
}
