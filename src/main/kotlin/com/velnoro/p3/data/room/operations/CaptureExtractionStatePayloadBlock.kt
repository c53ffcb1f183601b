/*
 * Turns a capture extraction state entity into sync JSON text. The shared mapper first builds a
 * payload object, then the operations' Json instance encodes it with that payload's serializer.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.CaptureExtractionStateEntity
import com.velnoro.data.sync.CaptureExtractionStateSyncPayload
import com.velnoro.app.domain.capture.CaptureMapper

internal class CaptureExtractionStatePayloadBlock(
    private val operations: CollectionSyncCaptureOperations,
    private val entity: CaptureExtractionStateEntity
) {
    suspend operator fun invoke(): String {
        val payload = CaptureMapper.toSyncPayload(entity, operations.json)
        return operations.json.encodeToString(
            CaptureExtractionStateSyncPayload.serializer(),
            payload
        )
    }

}
