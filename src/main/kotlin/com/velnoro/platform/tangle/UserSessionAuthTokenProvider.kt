/*
 * Supplies access tokens from the signed-in auth state, and refreshes them by posting the stored
 * refresh token to the configured API's /auth/refresh endpoint. A mutex makes refreshes run one at
 * a time, and each refresh reads the session only after taking the lock. A 401 or 403 signs the
 * user out unless the state already holds a different refresh token. Other failing statuses and
 * thrown errors leave the session untouched. On success the new tokens are stored.
 */
package com.velnoro.platform.tangle

import com.velnoro.p3.api.auth.AuthResponse
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.auth.AuthState
import com.velnoro.platform.auth.AuthStateService
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class UserSessionAuthTokenProvider(
    private val sessionStore: AuthStateService,
    private val httpClient: HttpClient,
    private val apiConfig: EnvironmentManager,
    private val logger: Logger2
) : TokenSource {

    internal val refreshMutex = Mutex()

    /**
     * Returns null whenever the state is not SignedIn, and makes no network call.
     */
    override suspend fun getAccessToken(): String? =
        (sessionStore.state.value as? AuthState.SignedIn)?.accessToken

    override suspend fun refreshAccessToken() {
        refreshMutex.withLock {
            // Read under the lock, so a caller that waited sees tokens stored by the previous
            // holder; not signed in means nothing to do.
            val currentSignedIn = sessionStore.state.value as? AuthState.SignedIn ?: return
            val refreshToken = currentSignedIn.refreshToken

            // A null or blank token cannot be sent, so the session is ended instead.
            if (refreshToken.isNullOrBlank()) {
                signOut("missing refresh token")
                return
            }

            // runCatching and withLock are inline, so each return inside leaves refreshAccessToken
            // itself.
            runCatching {
                val response = httpClient.post("${apiConfig.url}/auth/refresh") {
                    contentType(ContentType.Application.Json)
                    setBody(RefreshTokenBody(refreshToken))
                }

                if (!response.status.isSuccess()) {
                    if (isTokenRejected(response.status)) {
                        // Another refresh may already have stored a newer session
                        val newerAuthState = sessionStore.state.value as? AuthState.SignedIn
                        // Equal tokens, or a state that is no longer SignedIn, mean the rejected
                        // token was the latest one, so sign-out follows.
                        if (newerAuthState != null && newerAuthState.refreshToken != refreshToken) {
                            logger.warn("UserSessionAuthTokenProvider") {
                                "Refresh rejected for stale token; keeping newer local session"
                            }
                        } else {
                            signOut("refresh rejected with ${response.status}")
                        }
                    } else {
                        // For example, a 500 or 429 is only logged and the same tokens are kept
                        // for a later attempt.
                        logger.warn("UserSessionAuthTokenProvider") {
                            "User token refresh returned ${response.status}; leaving session for retry"
                        }
                    }
                    return
                }

                val authResponse: AuthResponse = response.body()
                // When the response carries no refresh token, the one just sent stays in use.
                sessionStore.onTokensRefreshed(
                    accessToken = authResponse.accessToken,
                    refreshToken = authResponse.refreshToken ?: refreshToken
                )
            }.exceptionOrNull()?.let { e ->
                // Failures are only logged; the session is kept
                logger.warn("UserSessionAuthTokenProvider") {
                    "User token refresh failed: ${e.message}"
                }
            }
        }
    }

    private fun signOut(reason: String) {
        logger.warn("UserSessionAuthTokenProvider") {
            "Forcing sign-out ($reason); user must reauthenticate"
        }
        sessionStore.signOut()
    }

    private companion object {
        /**
         * Only 401 and 403 count as rejection; every other failing status is treated as retryable.
         */
        private fun isTokenRejected(code: HttpStatusCode): Boolean =
            code == HttpStatusCode.Unauthorized || code == HttpStatusCode.Forbidden
    }
}
