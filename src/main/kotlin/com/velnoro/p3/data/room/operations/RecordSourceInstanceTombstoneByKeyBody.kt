/*
 * Records a deleted source instance mutation under its sync key, giving the recorder entry and the
 * payload built by the serializer lambda the same nowMs value.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun CollectionSyncCaptureOperations.recordSourceInstanceTombstoneByKeyBody(
    syncKey: String,
    type: SourceTypeEntity,
    name: String,
) {
    // Blank keys are skipped.
    if (syncKey.isBlank()) return
    val nowMs = nowMs()
    recorder.recordMutation(
        entityType = "source_instance",
        entityKey = syncKey,
        serializePayload = { encodeSourceInstanceTombstone(syncKey, type, name, nowMs) },
        deleted = true,
        updatedAtMs = nowMs,
    )
}
