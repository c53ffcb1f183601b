/*
 * Records an "artist" mutation whose sync id is the normalised form of the name, while the payload
 * keeps the name as given.
 */
package com.velnoro.p3.data.room.operations

internal class ArtistRecorder(
    private val operations: CollectionSyncCaptureOperations,
    private val name: String,
    private val deleted: Boolean,
) {
    suspend operator fun invoke() {
        if (name.isBlank()) return
        val syncId = operations.normalisedName(name)
        // A name that normalises to blank records nothing.
        if (syncId.isBlank()) return
        operations.recorder.recordMutation(
            "artist",
            syncId,
            { ArtistPayloadEncoder(operations, syncId, name).invoke() },
            deleted,
        )
    }
}
