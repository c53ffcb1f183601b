/*
 * Maps each nullable source row from an upstream flow to a nullable domain source and passes the
 * result to the wrapped downstream collector, one emission per upstream value.
 */
package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.SourceInfo
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import kotlinx.coroutines.flow.FlowCollector

class ObserveByIdCollector(
    private val collector: FlowCollector<SourceInfo?>,
    private val repository: SqlSourceInstanceRepository
) : FlowCollector<SourceInstanceEntity?> {
    override suspend fun emit(value: SourceInstanceEntity?) {
        // Missing and disabled rows both become null, so downstream cannot tell a deleted source
        // from a disabled one.
        val result = if (value == null || value.status == SourceStatusEntity.Disabled) {
            null
        } else {
            repository.toDomainWithDefaultTagIds(value)
        }
        collector.emit(result)
    }
}
