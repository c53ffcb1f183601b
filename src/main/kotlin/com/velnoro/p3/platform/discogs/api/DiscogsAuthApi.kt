/*
 * Runs a three-legged OAuth sign-in against the Discogs API and exposes the result as a StateFlow
 * of AuthState. startAuth fetches a request token, stores it in preferences and caches the
 * authorize URL, then hands the callback to AuthApiUtils on port 8080. A returned verifier goes to
 * fetchAccessToken, which exchanges the stored request token for an access pair, asks
 * chooseConnection whether to keep it, and then stores it or restores the earlier state. While a
 * flow is pending the state is SignedOut, and lastState holds what to restore on cancel.
 */
package com.velnoro.p3.platform.discogs.api

import com.velnoro.p3.api.keychain.KeychainPlatform
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.domain.sync.connect.ConnectedUser
import com.velnoro.p3.domain.sync.connect.ConnectionChoice
import com.velnoro.p3.domain.sync.connect.SourceConnectionGuard
import com.velnoro.p3.logging.Logger2
import com.velnoro.music.platform.AuthState
import com.velnoro.platform.auth.OAuthPlatform
import com.velnoro.platform.auth.chooseConnection
import com.velnoro.platform.auth.fetchAccountJson
import com.velnoro.platform.auth.getNonBlankString
import com.velnoro.platform.auth.normalizeOutcome
import com.velnoro.p3.platform.discogs.oauth.OAuthHeaderBuilder
import com.velnoro.app.platform.keychain.KeychainLocalState
import com.velnoro.platform.spotify.api.AuthApiUtils
import com.velnoro.platform.spotify.api.RedirectUris

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DiscogsAuthApi(
    private val httpClient: HttpClient,
    private val preferences: PreferencesRepository,
    private val discogsSigner: OAuthHeaderBuilder,
    private val logger: Logger2,
) {
    /**
     * Sent with the request token, on the same port 8080 that startAuth listens on and
     * clearSession cancels.
     */
    private val oauthCallbackUrl =
        RedirectUris.buildRedirectUri(OAuthPlatform.Discogs, 8080)
    /**
     * Seeded from stored tokens; currentState reads only preferences, so it is ready before
     * lastState is initialised.
     */
    private val mutableState = MutableStateFlow<AuthState>(currentState())
    /**
     * State just before a flow switched to SignedOut, handed to normalizeOutcome when the user
     * cancels.
     */
    private var lastState: AuthState = AuthState.Disconnected
    val state: StateFlow<AuthState> = mutableState

    /**
     * Cached so a second startAuth during the same pending flow reuses the same request token
     * instead of replacing it.
     */
    private var authorizeUrl: String? = null
    /**
     * Passed to chooseConnection, which decides whether a new access pair is kept.
     */
    var connectionListener: SourceConnectionGuard? = null

    /**
     * Lets AuthApiUtils pass a token and secret pair for Discogs into isTokenValid.
     */
    init {
        AuthApiUtils.registerHandler(
            platform = OAuthPlatform.Discogs,
            handler = { token, secret -> isTokenValid(token, secret) },
        )
    }

    /**
     * The property state already compiles to a JVM getState(), so this function needs another JVM
     * name to avoid a signature clash.
     */
    @JvmName("stateFlow")
    fun getState(): StateFlow<AuthState> = state

    /**
     * SignedOut marks a flow in progress; reloading from preferences then would overwrite it with
     * Disconnected or the old tokens.
     */
    fun refreshState() {
        if (mutableState.value is AuthState.SignedOut) return
        mutableState.value = currentState()
    }

    /**
     * Clears both the pending request pair and the stored access pair, so neither the callback
     * check nor currentState finds anything afterwards.
     */
    fun clearSession() {
        authorizeUrl = null
        AuthApiUtils.cancelPendingAuth(8080)
        preferences.setDiscogsAccessToken(null)
        preferences.setDiscogsAccessTokenSecret(null)
        preferences.setDiscogsSessionData(null)
        preferences.setDiscogsRequestToken(null)
        preferences.setDiscogsRequestTokenSecret(null)
        mutableState.value = AuthState.Disconnected
    }

    /** Broader than clearSession(): also drops the platform's Keychain local state. */
    fun disconnect() {
        KeychainLocalState(preferences).markDisconnected(KeychainPlatform.Discogs)
        clearSession()
    }

    /**
     * Needs both values, and a blank value counts as missing; a token alone gives Disconnected.
     */
    private fun currentState(): AuthState {
        val token = preferences.getDiscogsAccessToken()
        val secret = preferences.getDiscogsAccessTokenSecret()
        return if (token.isNullOrBlank() || secret.isNullOrBlank()) {
            AuthState.Disconnected
        } else {
            // Tokens are stored without an expiry.
            AuthState.Authenticated(token, secret, Long.MAX_VALUE)
        }
    }

    // Completes the flow when the callback's token matches the pending request token.
    suspend fun isTokenValid(token: String, secret: String): Boolean {
        // Fails when no request is pending or the token belongs to another request, since the
        // stored request token is replaced on every new request.
        val storedToken = preferences.getDiscogsRequestToken() ?: return false
        if (storedToken != token) return false
        return try {
            // Records the prior state only on first entry, so a repeat call does not save
            // SignedOut as the state to return to.
            if (mutableState.value !is AuthState.SignedOut) {
                lastState = mutableState.value
                mutableState.value = AuthState.SignedOut
            }
            // The second value is passed to the exchange as the verifier.
            fetchAccessToken(secret)
            // fetchAccessToken reports failure by setting Error rather than throwing, so success
            // is read back from the state.
            mutableState.value is AuthState.Authenticated
        } catch (e: Exception) {
            logger.errorWithThrowable("DiscogsAuthApi", e) { recoveryMessage(e) }
            false
        }
    }

    suspend fun startAuth() {
        val consumerKey = "YOUR_DISCOGS_CONSUMER_KEY"
        val consumerSecret = "YOUR_DISCOGS_CONSUMER_SECRET"
        if (consumerKey.isBlank() || consumerSecret.isBlank()) {
            mutableState.value = AuthState.Error("Discogs credentials not configured (discogs.properties)")
            return
        }

        try {
            val existingAuthUrl = authorizeUrl
            // Example: a second call while SignedOut with a cached URL skips requestToken, leaving
            // the stored request token equal to the one the browser will return.
            val authorizeUrl =
                if (mutableState.value is AuthState.SignedOut && existingAuthUrl != null) {
                    existingAuthUrl
                } else {
                    lastState = mutableState.value
                    mutableState.value = AuthState.SignedOut
                    val requestToken = requestToken()
                    "https://www.discogs.com/oauth/authorize?oauth_token=${requestToken.oauthToken}".also {
                        this.authorizeUrl = it
                    }
                }

            AuthApiUtils.runAuthentication(
                port = 8080,
                platform = OAuthPlatform.Discogs,
                onCode = { verifier -> fetchAccessToken(verifier) },
                onError = { message -> onAuthError(message) },
            )
            // Logs the URL only after the callback handling has been set up by runAuthentication.
            AuthApiUtils.logMessage(authorizeUrl)
        } catch (e: Exception) {
            // Dropping the cached URL makes the next attempt fetch a fresh request token.
            authorizeUrl = null
            logger.errorWithThrowable("DiscogsAuthApi", e) { startErrorMessage(e) }
            mutableState.value = AuthState.Error("Failed to start Discogs auth flow: ${e.message}")
        }
    }

    private suspend fun requestToken(): RequestTokenResponse {
        val url = "https://api.discogs.com/oauth/request_token"
        val header =
            discogsSigner.buildAuthorizationHeader(
                method = "POST",
                url = url,
                callback = oauthCallbackUrl,
            )

        val response: HttpResponse =
            httpClient.post(url) {
                header(HttpHeaders.Authorization, header)
                header(HttpHeaders.UserAgent, "p3-kmp/1.0 +https://github.com/")

                contentType(ContentType.Application.FormUrlEncoded)

                method = HttpMethod.Post
            }

        val body = response.bodyAsText()
        // Example: "oauth_token=a&oauth_token_secret=b&oauth_callback_confirmed=true" gives a map
        // with keys oauth_token, oauth_token_secret and oauth_callback_confirmed.
        val params = parseQuery(body)
        val token = params["oauth_token"]
        val secret = params["oauth_token_secret"]

        // The raw body goes into the exception message, which startAuth logs and shows in its
        // Error state.
        if (token.isNullOrBlank() || secret.isNullOrBlank()) {
            throw IllegalStateException("Invalid Discogs request token response: $body")
        }

        // isTokenValid and fetchAccessToken both read this pair back, so it must be written before
        // the user is sent to authorize.
        preferences.setDiscogsRequestToken(token)
        preferences.setDiscogsRequestTokenSecret(secret)

        return RequestTokenResponse(token, secret)
    }

    private suspend fun fetchAccessToken(verifier: String) {
        try {
            // The signature for the exchange needs the request pair saved by requestToken; if that
            // pair is missing, the exchange stops here and ends in Error.
            val requestToken = preferences.getDiscogsRequestToken() ?: throw IllegalStateException("Missing request token")
            val requestTokenSecret = preferences.getDiscogsRequestTokenSecret() ?: throw IllegalStateException("Missing request token secret")
            val url = "https://api.discogs.com/oauth/access_token"
            val header =
                discogsSigner.buildAuthorizationHeader(
                    method = "POST",
                    url = url,
                    token = requestToken,
                    tokenSecret = requestTokenSecret,
                    verifier = verifier,
                )
            val response: HttpResponse =
                httpClient.post(url) {
                    header(HttpHeaders.Authorization, header)
                    header(HttpHeaders.UserAgent, "p3-kmp/1.0 +https://github.com/")
                
                    contentType(ContentType.Application.FormUrlEncoded)

                    method = HttpMethod.Post
                }

            val body = response.bodyAsText()
            val params = parseQuery(body)
            val accessToken = params["oauth_token"]
            val accessSecret = params["oauth_token_secret"]

            if (accessToken.isNullOrBlank() || accessSecret.isNullOrBlank()) {
                throw IllegalStateException("Invalid Discogs access token response: $body")
            }

            // chooseConnection gets a lambda that signs a request with the new access pair to
            // fetch the account identity.
            val choice = chooseConnection(connectionListener, SourceType.Discogs) {
                fetchIdentity(accessToken, accessSecret)
            }
            // On cancel nothing is stored, the pending request is discarded and the state goes
            // back to its value before the flow.
            if (choice == ConnectionChoice.Cancel) {
                preferences.setDiscogsRequestToken(null)
                preferences.setDiscogsRequestTokenSecret(null)
                authorizeUrl = null
                mutableState.value = normalizeOutcome(lastState)
                return
            }

            // The access pair is saved and marked connected before the request pair is dropped, so
            // a failure in between leaves the request still matchable.
            preferences.setDiscogsAccessToken(accessToken)
            preferences.setDiscogsAccessTokenSecret(accessSecret)
            KeychainLocalState(preferences).markConnected(KeychainPlatform.Discogs)
            preferences.setDiscogsRequestToken(null)
            preferences.setDiscogsRequestTokenSecret(null)

            // The token secret travels in the refreshToken field, and Long.MAX_VALUE matches
            // currentState's no-expiry value.
            mutableState.value =
                AuthState.Authenticated(
                    accessToken = accessToken,
                    refreshToken = accessSecret,
                    expiresAt = Long.MAX_VALUE,
                )
            authorizeUrl = null
        } catch (e: Exception) {
            authorizeUrl = null
            logger.errorWithThrowable("DiscogsAuthApi", e) { exchangeErrorMessage(e) }
            mutableState.value = AuthState.Error("Failed to exchange Discogs token: ${e.message}")
        }
    }

    /**
     * The same username serves as both id and displayName.
     */
    private suspend fun fetchIdentity(oauthToken: String, oauthTokenSecret: String): ConnectedUser {
        val identity = fetchAccountJson(httpClient, "https://api.discogs.com/oauth/identity") {
            addIdentityHeaders(oauthToken, oauthTokenSecret, this)
        }
        val username = identity.getNonBlankString("username")
        return ConnectedUser(id = username, displayName = username)
    }

    /**
     * Parts whose first '=' is missing or at index 0 are dropped, values are not URL-decoded, "a="
     * gives an empty value, and toMap keeps the last of repeated keys.
     */
    private fun parseQuery(query: String): Map<String, String> =
        query
            .split("&")
            .mapNotNull { part ->
                val idx = part.indexOf('=')
                if (idx <= 0) null else part.substring(0, idx) to part.substring(idx + 1)
            }.toMap()

    data class RequestTokenResponse(
        val oauthToken: String,
        val oauthTokenSecret: String,
    )

    private fun recoveryMessage(e: Exception) = "Discogs OAuth recovery failed: ${e.message}"

    /**
     * Clearing the cached URL forces a new request token on the next startAuth.
     */
    private fun onAuthError(message: String) {
        authorizeUrl = null
        mutableState.value = AuthState.Error("Authentication error: $message")
    }

    private fun startErrorMessage(e: Exception) = "Failed to start Discogs auth flow: ${e.message}"

    private fun exchangeErrorMessage(e: Exception) = "Failed to exchange Discogs token: ${e.message}"

    /**
     * Method and URL here must match the GET that fetchIdentity sends, because the header is built
     * from them.
     */
    private fun addIdentityHeaders(
        oauthToken: String,
        oauthTokenSecret: String,
        req: HttpRequestBuilder,
    ) {
        val header =
            discogsSigner.buildAuthorizationHeader(
                method = "GET",
                url = "https://api.discogs.com/oauth/identity",
                token = oauthToken,
                tokenSecret = oauthTokenSecret,
            )
        req.header(HttpHeaders.Authorization, header)
        req.header(HttpHeaders.UserAgent, "p3-kmp/1.0 +https://github.com/")
    }

    private companion object
}
