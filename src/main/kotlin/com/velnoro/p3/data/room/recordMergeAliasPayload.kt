/*
 * Encodes an entity alias payload, made of the absorbed sync id, the survivor sync id and the
 * timestamp, as a JSON string with the shared JsonConfig settings.
 */
package com.velnoro.p3.data.room

import com.velnoro.data.sync.EntityAliasSyncPayload
import com.velnoro.data.sync.JsonConfig

internal suspend fun TangleRepositoryFacade.recordMergeAliasPayload(
    absorbedSyncId: String,
    survivorSyncId: String,
    now: Long,
): String = JsonConfig.json.encodeToString(
    EntityAliasSyncPayload.serializer(),
    EntityAliasSyncPayload(
        absorbedSyncId,
        survivorSyncId,
        now,
    ),
)
