/*
 * Queues a sync mutation for one capture post, keyed by its normalized post id. The post's
 * creation time is passed as the mutation's update time.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.entities.CapturePostEntity

internal class RecordCapturePostBlock(
    private val entity: CapturePostEntity,
    private val operations: CollectionSyncCaptureOperations,
    private val deleted: Boolean
) {
    suspend operator fun invoke() {
        // Posts with a blank id are skipped before the key is normalized.
        if (entity.id.isBlank()) return
        val postKey = SyncKeys.normalizePostId(entity.id)
        operations.recorder.recordMutation(
            entityType = "capture_post",
            entityKey = postKey,
            serializePayload = { RecordCapturePostPayloadBlock(operations, entity).invoke() },
            deleted = deleted,
            updatedAtMs = entity.createdAtMs
        )
    }

}
