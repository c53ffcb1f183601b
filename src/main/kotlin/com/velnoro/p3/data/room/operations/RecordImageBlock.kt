/*
 * Queues a sync mutation for one image row, looked up by id and keyed through the operations'
 * image key function.
 */
package com.velnoro.p3.data.room.operations

internal class RecordImageBlock(
    private val deleted: Boolean,
    private val operations: CollectionSyncCaptureOperations,
    private val imageId: Long
) {
    suspend operator fun invoke() {
        // Non-deleted images go on only when firstInSweep accepts this image row. Deletions bypass
        // that check.
        if (!deleted && !operations.firstInSweep(
                CollectionSyncCaptureOperations.SweepRow(
                    "image",
                    imageId
                )
            )
        ) {
            return
        }
        // If no image row exists for the id, nothing is recorded.
        val image = operations.imageById(imageId) ?: return
        val key = operations.imageKey(image)
        // The update time is the image id, plus one on deletion. For id 42, a live row records 42
        // and a deleted one records 43.
        operations.recorder.recordMutation(
            entityType = "image",
            entityKey = key,
            serializePayload = { RecordImagePayloadBlock(operations, key, image).invoke() },
            deleted = deleted,
            updatedAtMs = if (deleted) image.imageId + 1 else image.imageId
        )
    }

}
