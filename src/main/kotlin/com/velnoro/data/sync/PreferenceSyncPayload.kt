/*
 * Serializable sync record holding one preference key, the name of its value type, and the encoded
 * value.
 */
package com.velnoro.data.sync

import kotlinx.serialization.Serializable

@Serializable
public data class PreferenceSyncPayload(
    val key: String,
    val valueType: String,
    val encodedValue: String,
) {
    public companion object
}
