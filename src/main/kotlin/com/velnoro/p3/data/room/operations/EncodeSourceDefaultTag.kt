/*
 * Wraps a tag key and its source instance sync key in a sync payload and encodes it as JSON.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.data.sync.SourceDefaultTagSyncPayload
import kotlinx.serialization.encodeToString

internal suspend fun CollectionSyncCaptureOperations.encodeSourceDefaultTag(
    tagKey: String,
    instanceSyncKey: String,
): String = json.encodeToString(SourceDefaultTagSyncPayload(sourceInstanceSyncKey = instanceSyncKey, tagKey = tagKey))
