package com.velnoro.p3.data.room.operations

/**
 * Pass-through encoder for roaming preference events: the payload is already JSON,
 * so it is returned unchanged.
 */
internal fun encodeRoamingPreferencesPayload(payloadJson: String): String = payloadJson
