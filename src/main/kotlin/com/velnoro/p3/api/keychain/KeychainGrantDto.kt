/*
 * Serializable record of one platform's keychain grant, with status, version and a millisecond
 * update time.
 */
package com.velnoro.p3.api.keychain

import com.velnoro.data.sync.PreferenceSyncPayload
import kotlinx.serialization.Serializable

/**
 * A missing identity field decodes as an empty list.
 */
@Serializable
data class KeychainGrantDto(
    val platform: String,
    val status: String,
    val grantVersion: Long,
    val identity: List<PreferenceSyncPayload> = emptyList(),
    val updatedAtMs: Long,
) {
    companion object
}
