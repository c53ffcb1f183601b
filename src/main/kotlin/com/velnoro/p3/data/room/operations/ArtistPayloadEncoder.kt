/*
 * Encodes an artist's sync id and display name as a JSON ArtistSyncPayload string, using the json
 * instance shared through operations.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.data.sync.ArtistSyncPayload

internal class ArtistPayloadEncoder(
    private val operations: CollectionSyncCaptureOperations,
    private val syncId: String,
    private val name: String,
) {
    operator fun invoke(): String {
        val payload = ArtistSyncPayload(syncId, name)
        return operations.json.encodeToString(ArtistSyncPayload.serializer(), payload)
    }
}
