/*
 * Maps each list of playlist entry rows to their parent track ids, in row order.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.daos.PlaylistEntryRow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ObservePlaylistOrderFlow(
    private val upstream: Flow<List<PlaylistEntryRow>>,
) : Flow<List<Long>> {
    override suspend fun collect(collector: FlowCollector<List<Long>>) {
        // One id list is emitted per upstream emission, only while this flow is being collected.
        upstream.collect { rows ->
            collector.emit(rows.map { it.parentTrackId })
        }
    }
}
