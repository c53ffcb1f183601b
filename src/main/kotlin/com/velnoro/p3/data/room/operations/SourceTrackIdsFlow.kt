/*
 * Maps each list of source tracks emitted upstream to the list of their ids, keeping order, so
 * downstream code receives only ids.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SourceTrackIdsFlow(
    private val source: Flow<List<SourceTrackEntity>>
) : Flow<List<Long>> {
    override suspend fun collect(collector: FlowCollector<List<Long>>) {
        source.collect { sourceTracks ->
            collector.emit(sourceTracks.map { it.id })
        }
    }
}
