/*
 * Queues a genre sync mutation keyed by the normalized form of the genre name.
 */
package com.velnoro.p3.data.room.operations

internal class RecordGenreBlock(
    private val name: String,
    private val operations: CollectionSyncCaptureOperations,
    private val deleted: Boolean
) {
    suspend operator fun invoke() {
        if (name.isBlank()) return
        val key = operations.normalisedName(name)
        // If normalization yields a blank key, the genre is skipped rather than recorded under an
        // empty key.
        if (key.isBlank()) return
        operations.recorder.recordMutation(
            entityType = "genre",
            entityKey = key,
            serializePayload = { RecordGenrePayloadBlock(operations, key, name).invoke() },
            deleted = deleted
        )
    }

}
