/*
 * Carries the server URL, registered OAuth client, PKCE configuration and authorize URL that begin
 * a Funkwhale sign-in.
 */
package com.velnoro.music.platform.opensubsonic

data class FunkwhaleSignInStart(
    val serverUrl: String,
    val client: FunkwhaleOAuthClient,
    val pkce: FunkwhaleClientConfig,
    val authorizeUrl: String,
) {
    override fun toString(): String =
        "FunkwhaleSignInStart(serverUrl=$serverUrl, client=$client, pkce=$pkce, authorizeUrl=$authorizeUrl)"
}
