/*
 * Serializable payload pairing a revision number with roamed session cookies and an update
 * timestamp in milliseconds.
 */
package com.velnoro.p3.api.keychain

import kotlinx.serialization.Serializable

@Serializable
data class BrowserSessionResponse(
    val revision: Long,
    val cookies: List<RoamedSessionCookieDto>,
    val updatedAtMs: Long
)
