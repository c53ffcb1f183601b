package com.velnoro.music.platform.opensubsonic

import com.velnoro.platform.auth.OAuthPlatform
import com.velnoro.platform.auth.TokenStore
import com.velnoro.platform.spotify.api.AuthApiUtils.cancelForPlatform
import com.velnoro.platform.spotify.api.AuthApiUtils.logMessage as openBrowser
import com.velnoro.platform.spotify.api.AuthApiUtils.runAuthentication
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Owns the Funkwhale OAuth redirect listener on port 8892.
 */
class OpenSubsonicCache(
    private val open: (String) -> Unit = ::openBrowser,
    private val timeoutMs: Long = 300_000L,
) {
    /**
     * Starts listening for the redirect, opens [authorizeUrl], and suspends until the
     * callback supplies the authorization code. Returns `null` when the callback reports an
     * error or the wait times out.
     */
    suspend fun awaitAuthCode(authorizeUrl: String, expectedState: String): String? {
        // Only the first complete() counts, so whichever callback fires first decides the result.
        val result = CompletableDeferred<String?>()

        // Store the expected state for this platform before the listener starts.
        TokenStore
            .storeToken(OAuthPlatform.Funkwhale, expectedState)

        // The listener is started before the page opens so a quick redirect still finds it.
        runAuthentication(
            port = 8892,
            platform = OAuthPlatform.Funkwhale,
            onCode = { code -> result.complete(code) },
            onError = { _ -> result.complete(null) },
        )

        open(authorizeUrl)

        // The listener is stopped whether the code arrived, the wait timed out or failed.
        return try {
            // A timeout (300,000 ms, five minutes, by default) and a callback error both give
            // null, so the caller cannot tell them apart.
            withTimeoutOrNull(timeoutMs) { result.await() }
        } finally {
            cancelForPlatform(
                8892,
                OAuthPlatform.Funkwhale,
            )
        }
    }

    /** The same opener `awaitAuthCode` uses, for a caller that wants the page without the wait. */
    fun openUrl(url: String) = open(url)

    /**
     * Stops the 8892 listener from outside, for a caller abandoning the wait.
     */
    fun cancel() {
        cancelForPlatform(
            8892,
            OAuthPlatform.Funkwhale,
        )
    }
}
