/*
 * Records the track graph for each given id through the syncer's capture operations.
 */
package com.velnoro.domain.sync.collection

internal class RecordTracksLoop(private val ids: List<Long>, private val syncer: CollectionSyncer) {
    suspend fun run() {
        // Ids go in list order with deleted = false, and a duplicate id is recorded again.
        ids.forEach { id ->
            with(syncer.captureOperations) { recordTrackGraph(id, deleted = false) }
        }
    }
}
