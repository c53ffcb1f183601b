package com.velnoro.p3.api.keychain

import com.velnoro.data.sync.PreferenceSyncPayload
import kotlinx.serialization.Serializable

/**
 * Decoding requires mode and secret; absent identity or token fields fall back to their defaults.
 */
@Serializable
data class KeychainDepositRequest(
    val mode: String,
    /** Key→value map of the secret (all strings). */
    val secret: Map<String, String>,
    val identity: List<PreferenceSyncPayload> = emptyList(),
    val accessToken: String? = null,
    /** Expiration (ms) for [accessToken]. */
    val accessTokenExpiresAtMs: Long? = null,
)
