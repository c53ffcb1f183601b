/*
 * Serializes one folder row into a JSON sync payload, pairing its fields with an instance sync key
 * supplied by the caller and using the shared JSON encoder from the capture operations.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.LibraryFolderEntity
import com.velnoro.data.sync.LibraryFolderSyncPayload

/** Encodes a folder's syncable fields as [LibraryFolderSyncPayload] JSON. */
internal class LibraryFolderEntityEncoder(
    private val operations: CollectionSyncCaptureOperations,
    private val entity: LibraryFolderEntity,
    private val instanceSyncKey: String,
) {
    /**
     * Arguments are positional, so their order must match the payload constructor's parameter
     * order.
     */
    suspend operator fun invoke(): String = operations.json.encodeToString(
        LibraryFolderSyncPayload.serializer(),
        LibraryFolderSyncPayload(
            entity.sourceType.name,
            instanceSyncKey,
            entity.folderIdAtSource,
            entity.name,
            entity.parentFolderIdAtSource,
            entity.position,
            entity.kind,
            entity.status,
        ),
    )
}
