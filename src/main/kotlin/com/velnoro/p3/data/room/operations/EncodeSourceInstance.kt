/*
 * Encodes a source instance entity as a JSON sync payload, passing its status and root path
 * through roamedStatus and roamedRootPath first.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.data.sync.SourceInstanceSyncPayload
import kotlinx.serialization.encodeToString

/**
 * When forDeletion is true, updatedAtMs is nowMs; otherwise it is the entity's updatedAt, or null
 * when that is unset.
 */
internal suspend fun CollectionSyncCaptureOperations.encodeSourceInstance(
    entity: SourceInstanceEntity,
    syncKey: String,
    forDeletion: Boolean,
    nowMs: Long,
): String = json.encodeToString(
    SourceInstanceSyncPayload(
        sourceType = entity.type.name,
        syncKey = syncKey,
        status = roamedStatus(entity.status).name,
        name = entity.name,
        rootPath = roamedRootPath(entity),
        updatedAtMs = if (forDeletion) nowMs else entity.updatedAt?.toEpochMilliseconds(),
    ),
)
