package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.SourceInfo
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlinx.coroutines.flow.FlowCollector

internal class AllSourcesCollector(
    private val downstream: FlowCollector<List<SourceInfo>>,
    private val repository: SqlSourceInstanceRepository,
) : FlowCollector<List<SourceInstanceEntity>> {
    override suspend fun emit(value: List<SourceInstanceEntity>) {
        // Stored Tangle rows are replaced by the synthetic Tangle entry at the head of the list.
        val tangle = listOf(repository.syntheticTangleSourceInfo())
        downstream.emit(tangle + repository.toDomainAndSort(value.filter { it.type != SourceTypeEntity.Tangle }))
    }
}
