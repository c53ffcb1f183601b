/*
 * Serializes a preference sync payload to a JSON string with the shared json instance.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.data.sync.PreferenceSyncPayload

internal suspend fun CollectionSyncCaptureOperations.encodeRoamingPreferences(
    payload: PreferenceSyncPayload,
): String = json.encodeToString(PreferenceSyncPayload.serializer(), payload)
