/*
 * Holds Funkwhale OAuth tokens, and toString prints only the expiry time.
 */
package com.velnoro.music.platform.opensubsonic

data class FunkwhaleTokens(
    val accessToken: String,
    val refreshToken: String?,
    val expiresAtMs: Long?,
) {
    override fun toString(): String = "FunkwhaleTokens(expiresAtMs=$expiresAtMs)"
}
