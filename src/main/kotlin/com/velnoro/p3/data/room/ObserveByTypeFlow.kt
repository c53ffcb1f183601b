/*
 * Exposes a flow of source lists in which ObserveByTypeCollector turns each list from upstream
 * into exactly one downstream list.
 */
package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.SourceInfo
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveByTypeFlow(
    private val upstream: Flow<List<SourceInstanceEntity>>,
    private val repository: SqlSourceInstanceRepository
) : Flow<List<SourceInfo>> {
    override suspend fun collect(collector: FlowCollector<List<SourceInfo>>) {
        // This suspends until upstream completes, and exceptions from upstream or the repository
        // reach the caller.
        upstream.collect(ObserveByTypeCollector(collector, repository))
    }
}
