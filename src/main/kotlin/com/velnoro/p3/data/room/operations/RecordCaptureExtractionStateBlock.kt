/*
 * Queues a sync mutation for one capture extraction state. The key is built from the entity's post
 * id and content hash, and the deletion flag comes from the caller.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.entities.CaptureExtractionStateEntity

internal class RecordCaptureExtractionStateBlock(
    private val entity: CaptureExtractionStateEntity,
    private val operations: CollectionSyncCaptureOperations,
    private val deleted: Boolean
) {
    suspend operator fun invoke() {
        // Entities with a blank id record nothing.
        if (entity.id.isBlank()) return
        val key = SyncKeys.buildCaptureKey(entity.postId, entity.contentHashHex)
        // The lambda defers payload encoding until the recorder calls it.
        operations.recorder.recordMutation(
            entityType = "capture_extraction_state",
            entityKey = key,
            serializePayload = { CaptureExtractionStatePayloadEncoder(operations, entity).invoke() },
            deleted = deleted,
            updatedAtMs = entity.updatedAtMs
        )
    }

}
