/*
 * Produces the tombstone payload text for a key-diff deletion. It passes the entity type, entity
 * key and source instance sync key to the shared encoder.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.data.sync.SyncPayloadEncoder

private class RecordKeyDiffTombstoneBlock(
    private val entityType: String,
    private val entityKey: String,
    private val sourceInstanceSyncKey: String
) {
    suspend operator fun invoke(): String {
        return SyncPayloadEncoder.encodeKeyDiffTombstonePayload(
            entityType, entityKey, sourceInstanceSyncKey
        )
    }

}
