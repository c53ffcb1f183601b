/*
 * Serializable holder for OAuth client credentials and a redirect URI.
 */
package com.velnoro.music.platform.opensubsonic

import kotlinx.serialization.Serializable

@Serializable
data class FunkwhaleOAuthClient(
    val clientId: String,
    val clientSecret: String,
    val redirectUri: String,
) {
    /**
     * The string form shows only clientId, leaving the secret and redirect URI out.
     */
    override fun toString(): String =
        "FunkwhaleOAuthClient(clientId=$clientId)"
}
