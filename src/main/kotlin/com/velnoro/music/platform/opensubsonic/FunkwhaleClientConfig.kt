/*
 * Builds one PKCE set per authorization: a random verifier, a challenge made by running the
 * verifier's SHA-256 result through encodeBase64Url, and a new UUID as state.
 */
package com.velnoro.music.platform.opensubsonic

import com.velnoro.p3.logging.Sha256
import com.velnoro.platform.spotify.api.AuthApiUtils.encodeBase64Url
import com.velnoro.platform.spotify.api.AuthApiUtils.newUuid
import com.velnoro.platform.spotify.api.AuthApiUtils.randomVerifier

/**
 * PKCE verifier, challenge and state for one Funkwhale authorization.
 */
data class FunkwhaleClientConfig(
    val verifier: String,
    val challenge: String,
    val state: String,
) {
    override fun toString(): String = "FunkwhalePkce(verifier=$verifier, challenge=$challenge, state=$state)"

    companion object {
        fun create(): FunkwhaleClientConfig {
            // Held in a local so the challenge is derived from the same verifier that the returned
            // object keeps.
            val verifier = randomVerifier()
            return FunkwhaleClientConfig(
                verifier = verifier,
                challenge = encodeBase64Url(Sha256.sha256Text(verifier)),
                state = newUuid(),
            )
        }
    }
}
