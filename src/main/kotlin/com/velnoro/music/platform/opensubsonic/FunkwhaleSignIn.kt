/*
 * Holds Funkwhale OAuth sign-in tokens. toString shows only the client id, so the access and
 * refresh tokens never appear in printed output.
 */
package com.velnoro.music.platform.opensubsonic

data class FunkwhaleSignIn(
    val accessToken: String,
    val refreshToken: String? = null,
    val client: FunkwhaleOAuthClient? = null,
) {
    override fun toString(): String = "FunkwhaleSignIn(client=${client?.clientId})"

    companion object {
        fun create(raw: String): FunkwhaleSignIn =
            FunkwhaleSignIn(raw.trim())
    }
}
