/*
 * Adapts a flow of SourceInstanceEntity lists into a flow of SourceInfo lists, passing each
 * emission through ObserveSyncableMapCollector so that only enabled, syncable sources remain.
 */
package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.SourceInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import com.velnoro.p3.data.room.entities.SourceInstanceEntity

class ObserveSyncableMap(
    private val flow: Flow<List<SourceInstanceEntity>>,
    private val repository: SqlSourceInstanceRepository,
) : Flow<List<SourceInfo>> {
    override suspend fun collect(collector: FlowCollector<List<SourceInfo>>) =
        flow.collect(ObserveSyncableMapCollector(collector, repository))
}
