/*
 * Turns a local visibility override row into a VisibilityOverrideSyncPayload and encodes it as a
 * JSON string with the capture operations' json serializer.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.data.sync.VisibilityOverrideSyncPayload
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntity

/**
 * Enum fields go out by their names, while the instance key, entity id and timestamp come from the
 * caller rather than from the entity.
 */
internal fun CollectionSyncCaptureOperations.encodeVisibilityOverridePayload(
    entity: VisibilityOverrideEntity,
    instanceSyncKey: String,
    portableIdAtSource: String,
    updatedAtMs: Long,
): String =
    json.encodeToString(
        VisibilityOverrideSyncPayload.serializer(),
        VisibilityOverrideSyncPayload(
            entityKind = entity.entityKind.name,
            sourceType = entity.sourceType.name,
            sourceInstanceSyncKey = instanceSyncKey,
            entityIdAtSource = portableIdAtSource,
            userOverride = entity.userOverride,
            updatedAtMs = updatedAtMs,
        ),
    )
