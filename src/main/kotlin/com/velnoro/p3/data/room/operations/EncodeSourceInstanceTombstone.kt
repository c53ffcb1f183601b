/*
 * Encodes a deletion record for a source instance as JSON from only its key, type and name, with
 * status fixed to "Active", no root path and nowMs as the update time.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.data.sync.SourceInstanceSyncPayload
import kotlinx.serialization.encodeToString

internal suspend fun CollectionSyncCaptureOperations.encodeSourceInstanceTombstone(
    syncKey: String,
    type: SourceTypeEntity,
    name: String,
    nowMs: Long,
): String = json.encodeToString(
    SourceInstanceSyncPayload(
        sourceType = type.name,
        syncKey = syncKey,
        status = "Active",
        name = name,
        rootPath = null,
        updatedAtMs = nowMs,
    ),
)
