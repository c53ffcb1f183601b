package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.SourceInfo
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns a stream of lists into a stream of single entries, with one emission per upstream list,
 * including empty lists.
 */
internal class SyntheticTangleCollector(
    private val downstream: FlowCollector<SourceInfo>,
    private val repository: SqlSourceInstanceRepository,
) : FlowCollector<List<SourceInstanceEntity>> {
    override suspend fun emit(value: List<SourceInstanceEntity>) {
        // Each upstream update only triggers a fresh synthetic Tangle entry; the rows themselves are ignored.
        downstream.emit(repository.syntheticTangleSourceInfo())
    }
}
