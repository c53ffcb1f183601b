/*
 * Encodes a genre sync payload that holds both the normalized key and the name as given by the
 * caller.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.data.sync.GenreSyncPayload

internal class RecordGenrePayloadBlock(
    private val operations: CollectionSyncCaptureOperations,
    private val key: String,
    private val name: String
) {
    suspend operator fun invoke(): String {
        return operations.json.encodeToString(
            GenreSyncPayload.serializer(),
            GenreSyncPayload(key, name)
        )
    }

}
