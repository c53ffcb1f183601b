/*
 * Narrows each emitted entity list to enabled, syncable sources, then has the repository convert
 * and sort it before emitting it downstream.
 */
package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.SourceInfo
import kotlinx.coroutines.flow.FlowCollector
import com.velnoro.p3.data.room.entities.SourceInstanceEntity

class ObserveSyncableMapCollector(
    private val collector: FlowCollector<List<SourceInfo>>,
    private val repository: SqlSourceInstanceRepository,
) : FlowCollector<List<SourceInstanceEntity>> {
    override suspend fun emit(value: List<SourceInstanceEntity>) {
        val enabled = repository.filterNotDisabled(value)
        // Fetched again on every emission, not kept in this collector, and used as the filter
        // predicate below.
        val syncableSources = repository.syncableSources()
        collector.emit(repository.toDomainAndSort(enabled.filter(syncableSources)))
    }
}
