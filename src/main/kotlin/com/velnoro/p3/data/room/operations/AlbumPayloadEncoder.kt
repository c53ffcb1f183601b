/*
 * Turns an album entity into a JSON AlbumSyncPayload string, using the json instance shared
 * through operations.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.AlbumEntity
import com.velnoro.data.sync.AlbumSyncPayload

internal class AlbumPayloadEncoder(
    private val operations: CollectionSyncCaptureOperations,
    private val album: AlbumEntity,
) {
    suspend operator fun invoke(): String {
        val payload = AlbumSyncPayload(
            album.syncId,
            album.name,
            album.albumCoverImageId?.let { operations.imageKey(it) },
        )
        return operations.json.encodeToString(AlbumSyncPayload.serializer(), payload)
    }
}
