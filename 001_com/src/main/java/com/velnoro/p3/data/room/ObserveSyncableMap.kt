package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.SourceInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect re-subscribes upstream, and every emitted list is narrowed to syncable, enabled
 * sources.
 */
class ObserveSyncableMap(
    private val flow: Flow<List<SourceInfo>>,
    private val repository: SqlSourceInstanceRepository,
) : Flow<List<SourceInfo>> {
    override suspend fun collect(collector: FlowCollector<List<SourceInfo>>) =
        flow.collect(ObserveSyncableMapCollector(collector, repository))
}
