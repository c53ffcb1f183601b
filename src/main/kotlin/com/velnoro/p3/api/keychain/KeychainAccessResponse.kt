/*
 * Serializable grant payload; the token, expiry and secret map are optional and decode to null
 * when the fields are absent.
 */
package com.velnoro.p3.api.keychain

import kotlinx.serialization.Serializable

@Serializable
data class KeychainAccessResponse(
    val grantVersion: Long,
    val accessToken: String? = null,
    val expiresAtMs: Long? = null,
    val secret: Map<String, String>? = null
)
