/*
 * Outcome of a keychain token fetch: an access token with an epoch-millisecond expiry, a versioned
 * secret map, or one of three token-less states.
 */
package com.velnoro.app.platform.keychain

sealed interface KeychainTokenState {
    data class Token(
        val accessToken: String,
        val expiresAtMs: Long,
    ) : KeychainTokenState
    data class Secret(
        val secret: Map<String, String>,
        val grantVersion: Long,
    ) : KeychainTokenState
    data object NotConnected : KeychainTokenState
    data object NeedsReauth : KeychainTokenState
    data object Unavailable : KeychainTokenState
}
