/*
 * Turns each emitted entity list into a sorted SourceInfo list, with the repository dropping
 * disabled entries before conversion.
 */
package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.SourceInfo
import kotlinx.coroutines.flow.FlowCollector
import com.velnoro.p3.data.room.entities.SourceInstanceEntity

class ObserveByTypeMapCollector(
    private val collector: FlowCollector<List<SourceInfo>>,
    private val repository: SqlSourceInstanceRepository,
) : FlowCollector<List<SourceInstanceEntity>> {
    override suspend fun emit(value: List<SourceInstanceEntity>) {
        // Suspends until the downstream collector has handled the converted list.
        collector.emit(repository.toDomainAndSort(repository.filterNotDisabled(value)))
    }
}
