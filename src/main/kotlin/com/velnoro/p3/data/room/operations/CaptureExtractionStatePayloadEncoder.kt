/*
 * Encodes a capture extraction state row as a JSON payload holding its id, its status, the saved
 * track's sync id and updatedAtMs.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.CaptureExtractionStateEntity
import com.velnoro.data.sync.CaptureExtractionStateSyncPayload

internal class CaptureExtractionStatePayloadEncoder(
    private val operations: CollectionSyncCaptureOperations,
    private val entity: CaptureExtractionStateEntity,
) {
    /**
     * This method does not suspend, since every value comes straight from the entity.
     */
    operator fun invoke(): String {
        val payload = CaptureExtractionStateSyncPayload(
            entity.id,
            entity.status,
            entity.savedTrackSyncId,
            entity.updatedAtMs,
        )
        return operations.json.encodeToString(CaptureExtractionStateSyncPayload.serializer(), payload)
    }
}
