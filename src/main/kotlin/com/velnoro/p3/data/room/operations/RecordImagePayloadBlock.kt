/*
 * Encodes an image as sync JSON carrying the given key and the image's type, URL and mirror key.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.data.sync.ImageSyncPayload
import com.velnoro.p3.data.room.entities.ImageEntity

internal class RecordImagePayloadBlock(
    private val operations: CollectionSyncCaptureOperations,
    private val key: String,
    private val image: ImageEntity
) {
    suspend operator fun invoke(): String {
        // The fourth payload argument is always null from this block.
        return operations.json.encodeToString(
            ImageSyncPayload.serializer(),
            ImageSyncPayload(
                key,
                image.imageType,
                image.url,
                null,
                image.mirrorKey
            )
        )
    }

}
