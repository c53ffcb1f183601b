/*
 * Encodes a capture post as sync JSON. The shared mapper builds a payload, which the operations'
 * Json instance then serializes.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.app.domain.capture.CaptureMapper
import com.velnoro.data.sync.CapturePostSyncPayload
import com.velnoro.p3.data.room.entities.CapturePostEntity

internal class RecordCapturePostPayloadBlock(
    private val operations: CollectionSyncCaptureOperations,
    private val entity: CapturePostEntity
) {
    suspend operator fun invoke(): String {
        val payload = CaptureMapper.toSyncPayload(entity, operations.json)
        return operations.json.encodeToString(CapturePostSyncPayload.serializer(), payload)
    }

}
