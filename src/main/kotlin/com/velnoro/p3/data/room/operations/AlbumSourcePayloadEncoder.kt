/*
 * Encodes the link between an album and one source instance as a JSON AlbumSourceSyncPayload. The
 * album is named by its sync id and the instance by its sync key, not by local row ids.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.AlbumEntity
import com.velnoro.p3.data.room.entities.AlbumSourceEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.data.sync.AlbumSourceSyncPayload

internal class AlbumSourcePayloadEncoder(
    private val operations: CollectionSyncCaptureOperations,
    private val album: AlbumEntity,
    private val entity: AlbumSourceEntity,
    private val instance: SourceInstanceEntity,
) {
    /**
     * This method does not suspend, unlike AlbumPayloadEncoder, since it makes no lookup.
     */
    operator fun invoke(): String {
        val payload = AlbumSourceSyncPayload(
            album.syncId,
            entity.albumSource.name,
            instance.syncKey,
            entity.albumIdAtSource,
        )
        return operations.json.encodeToString(AlbumSourceSyncPayload.serializer(), payload)
    }
}
