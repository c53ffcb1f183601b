/*
 * Turns a list of source track ids into a stream of their tag rows, and emitAll forwards every
 * list from the chosen flow into the given collector until that flow ends.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private class LatestTrackTagsTransform(
    private val operations: TrackQueryOperations
) {
    suspend fun collectTags(
        collector: FlowCollector<List<SourceTrackTagEntity>>,
        sourceTrackIds: List<Long>
    ) {
        // An empty id list yields a single empty list and never calls the DAO.
        val tagsFlow = if (sourceTrackIds.isEmpty()) {
            flowOf(emptyList())
        } else {
            operations.sourceTrackTagDao.observeBySourceTrackIds(sourceTrackIds)
        }
        collector.emitAll(tagsFlow)
    }
}
