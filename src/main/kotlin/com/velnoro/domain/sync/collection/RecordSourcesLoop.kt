/*
 * Records each given source track entity through the syncer's capture operations.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.p3.data.room.entities.SourceTrackEntity

internal class RecordSourcesLoop(private val entities: List<SourceTrackEntity>, private val syncer: CollectionSyncer) {
    suspend fun run() {
        // Entities go in list order, each with deleted = false; an empty list records nothing.
        entities.forEach { s ->
            with(syncer.captureOperations) { recordSourceTrackEntity(s, deleted = false) }
        }
    }
}
