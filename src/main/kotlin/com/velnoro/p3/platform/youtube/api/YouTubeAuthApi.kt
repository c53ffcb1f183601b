/*
 * Runs the Google OAuth sign-in for YouTube with PKCE and keeps the resulting tokens in
 * preferences, publishing progress through a state flow of AuthState. startAuthentication builds
 * an authorize URL and starts the callback flow on the local port, then exchangeCode swaps the
 * returned code for tokens, lets the connection guard accept or cancel the channel, and persists
 * the grant. Later, checkGrant and refreshToken renew the access token, either directly against
 * Google's token endpoint or through the keychain client when the stored grant is keychain-backed.
 * Both renewal paths share one mutex, and disconnect or clearSession wipe the stored grant.
 */
package com.velnoro.p3.platform.youtube.api

import com.velnoro.p3.api.keychain.KeychainPlatform
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.R
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.domain.sync.connect.ConnectedUser
import com.velnoro.p3.domain.sync.connect.ConnectionChoice
import com.velnoro.p3.domain.sync.connect.SourceConnectionGuard
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.logging.Sha256
import com.velnoro.music.platform.AuthState
import com.velnoro.platform.auth.OAuthGrantStatus
import com.velnoro.platform.auth.OAuthPlatform
import com.velnoro.platform.auth.TokenStore
import com.velnoro.platform.auth.asJsonArray
import com.velnoro.platform.auth.asJsonObject
import com.velnoro.platform.auth.checkStatus
import com.velnoro.platform.auth.chooseConnection
import com.velnoro.platform.auth.fetchAccountJson
import com.velnoro.platform.auth.OAuthHttpSupport.formatHttpError
import com.velnoro.platform.auth.getNonBlankString
import com.velnoro.platform.auth.normalizeOutcome
import com.velnoro.platform.auth.refreshToken as refreshOAuthToken
import com.velnoro.platform.auth.OAuthHttpSupport.retryWithBackoff
import com.velnoro.app.platform.keychain.GrantStatusRefresher
import com.velnoro.app.platform.keychain.KeychainApiClient2
import com.velnoro.app.platform.keychain.KeychainLocalState
import com.velnoro.platform.spotify.api.AuthApiUtils.cancelForPlatform
import com.velnoro.platform.spotify.api.AuthApiUtils.encodeBase64Url
import com.velnoro.platform.spotify.api.AuthApiUtils.nowMillis as getCurrentTimeMillis
import com.velnoro.platform.spotify.api.AuthApiUtils.logMessage
import com.velnoro.platform.spotify.api.AuthApiUtils.newUuid
import com.velnoro.platform.spotify.api.AuthApiUtils.randomVerifier
import com.velnoro.platform.spotify.api.AuthApiUtils.runAuthentication
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class YouTubeAuthApi(private val httpClient: HttpClient, private val preferences: PreferencesRepository, private val resources: R, private val keychain: KeychainApiClient2) {

    /**
     * The secret may be blank, in which case both the code exchange and the refresh leave
     * client_secret out of the form.
     */
    private var clientId = YouTubeCredentialsFactory.create().clientId
    private var clientSecret = YouTubeCredentialsFactory.create().clientSecret

    private val callbackPort = 8080
    /**
     * The exchange sends this same value as redirect_uri, so it has to stay identical to the one
     * placed in the authorize URL.
     */
    var redirectUri = "http://localhost:$callbackPort/callback"
        private set
    private var scope = "https://www.googleapis.com/auth/youtube"

    private val mutableState = MutableStateFlow<AuthState>(AuthState.Disconnected)

    val state: StateFlow<AuthState> = mutableState

    /**
     * State captured before a sign-in switches to SignedOut, so a cancelled connection can go back
     * to roughly where it was.
     */
    private var lastState: AuthState = AuthState.Disconnected

    private var connectCallback: SourceConnectionGuard? = null
    /**
     * Set only when a new PKCE pair is generated; exchangeCode refuses to run without it.
     */
    private var codeVerifier: String? = null  // Store PKCE verifier for token exchange
    private var pendingAuthUrl: String? = null  // Pending authorize URL for retry
    /**
     * Shared by refreshToken and syncKeychain, so direct and keychain renewals are serialized
     * through the same lock.
     */
    private val mutex = Mutex()

    private val logger get() = Logger2.instance()

    init {
        mutableState.value = loadStoredState()
    }

    fun setConnectCallback(callback: SourceConnectionGuard?) {
        connectCallback = callback
    }

    /**
     * A stored refresh token alone is enough to count as Authenticated; the missing access token
     * becomes "" with expiresAt 0, so it already reads as expired and the next check must refresh
     * it. Without a refresh token, an access token is accepted only if it also has an expiry, for
     * example token "abc" with expiry 1700 gives Authenticated("abc", null, 1700).
     */
    private fun loadStoredState(): AuthState {
        val accessToken = preferences.getYoutubeAccessToken()
        val refreshToken = preferences.getYoutubeRefreshToken()
        val expiresAt = preferences.getYoutubeExpiresAt()

        return when {
            !refreshToken.isNullOrBlank() -> AuthState.Authenticated(
                accessToken = accessToken ?: "",
                refreshToken = refreshToken,
                expiresAt = expiresAt ?: 0,
            )
            !accessToken.isNullOrBlank() && expiresAt != null -> AuthState.Authenticated(
                accessToken = accessToken,
                refreshToken = refreshToken,
                expiresAt = expiresAt,
            )
            else -> AuthState.Disconnected
        }
    }

    fun reloadState() {
        // Leaves an in-progress sign-in alone, because reloading from preferences would overwrite
        // SignedOut and drop the pending flow.
        if (mutableState.value is AuthState.SignedOut) return
        mutableState.value = loadStoredState()
    }

    suspend fun startAuthentication() {
        try {
            // Reuse the pending auth URL if a sign-in is already under way.
            val authUrl = if (mutableState.value is AuthState.SignedOut && pendingAuthUrl != null) {
                pendingAuthUrl!!
            } else {
                // lastState is saved only when a new flow starts, so a retry does not record
                // SignedOut as the state to restore.
                lastState = mutableState.value
                mutableState.value = AuthState.SignedOut
                val (verifier, challenge) = generatePkce()
                codeVerifier = verifier
                buildAuthUrl(challenge).also { pendingAuthUrl = it }
            }

            runAuthentication(
                port = callbackPort,
                platform = OAuthPlatform.YouTube,
                onCode = { code -> exchangeCode(code) },
                onError = { error -> onAuthError(error) },
            )
            logMessage(authUrl)
        } catch (e: Exception) {
            // Clearing the pending URL forces the next attempt to build a fresh PKCE pair instead
            // of reusing a failed one.
            pendingAuthUrl = null
            mutableState.value = AuthState.Error("Failed to start authentication flow: ${e.message}")
        }
    }

    private fun generatePkce(): Pair<String, String> {
        val verifier = randomVerifier()
        // The challenge is the base64url form of the verifier's SHA-256, which matches the S256
        // method named in the authorize URL.
        val challenge = encodeBase64Url(Sha256.sha256Text(verifier))
        return Pair(verifier, challenge)
    }

    fun buildAuthUrl(codeChallenge: String): String {
        val state = newUuid()
        // The random state value is recorded under the YouTube platform before the URL is
        // returned, so it exists before any redirect can arrive.
        TokenStore.storeToken(OAuthPlatform.YouTube, state)

        val encodedScope = scope.encodeURLParameter()
        val encodedRedirectUri = redirectUri.encodeURLParameter()
        val encodedState = state.encodeURLParameter()
        // access_type=offline together with the consent prompt asks Google to issue a refresh
        // token, and select_account lets the user choose which Google account to use.
        val encodedPrompt = "select_account consent".encodeURLParameter()

        return "https://accounts.google.com/o/oauth2/v2/auth?" +
                "client_id=$clientId&" +
                "redirect_uri=$encodedRedirectUri&" +
                "response_type=code&" +
                "scope=$encodedScope&" +
                "state=$encodedState&" +
                "access_type=offline&" +
                "prompt=$encodedPrompt&" +
                "code_challenge=$codeChallenge&" +
                "code_challenge_method=S256"
    }

    suspend fun exchangeCode(code: String) {
        val verifier = codeVerifier
        // Reached if a code arrives without a prior startAuthentication in this instance, for
        // example after clearSession or a restart.
        if (verifier == null) {
            pendingAuthUrl = null
            mutableState.value = AuthState.Error("Code verifier is missing.")
            return
        }
        try {
            val response = retryWithBackoff(onRetry = { attempt, e -> logRetry(attempt, e) }) {
                httpClient.post("https://oauth2.googleapis.com/token") {
                    contentType(ContentType.Application.FormUrlEncoded)
                    setBody(
                        FormDataContent(
                            Parameters.build {
                                append("grant_type", "authorization_code")
                                append("code", code)
                                append("redirect_uri", redirectUri)
                                append("client_id", clientId)
                                if (clientSecret.isNotBlank()) {
                                    append("client_secret", clientSecret)
                                }
                                append("code_verifier", verifier)
                            },
                        ),
                    )
                }
            }

            val responseText = response.bodyAsText()
            val statusCode = response.status.value

            // A body that is not JSON is logged with its status and rethrown, so the outer catch
            // turns it into an Error state.
            val tokenResponse = runCatching { Json.parseToJsonElement(responseText).jsonObject }
                .getOrElse { e ->
                    logger.errorWithThrowable("YouTubeAuthApi", e) { exchangeFailedMessage(statusCode, responseText) }
                    throw e
                }
            val accessToken = tokenResponse["access_token"]?.jsonPrimitive?.content
            // A JSON error body, such as an invalid_grant reply, has no access_token and ends up
            // here.
            if (accessToken == null) {
                val error = formatHttpError(statusCode, responseText)
                logger.error("YouTubeAuthApi") { exchangeFailedText(error) }
                throw IllegalStateException("Could not extract access token from response ($error)")
            }
            val refreshToken = tokenResponse["refresh_token"]?.jsonPrimitive?.content
            // expires_in is in seconds; a missing value defaults to one hour. For example, 1799
            // gives now + 1,799,000 ms. Multiplying by 1000L does the sum in Long, so large values
            // do not overflow Int.
            val expiresIn = tokenResponse["expires_in"]?.jsonPrimitive?.int ?: 3600
            val expiresAt = getCurrentTimeMillis() + (expiresIn * 1000L)

            // The channel lookup runs with the new access token before anything is saved, so the
            // guard can decide on the actual account.
            val choice = chooseConnection(
                guard = connectCallback,
                type = SourceType.YouTube,
                lookup = { fetchChannelInfo(accessToken) },
            )

            // On cancel, none of the new tokens are persisted, and the state goes back to the
            // normalized pre-sign-in value.
            if (choice == ConnectionChoice.Cancel) {
                pendingAuthUrl = null
                mutableState.value = normalizeOutcome(lastState)
                return
            }

            preferences.setYoutubeAccessToken(accessToken)
            // Google may omit the refresh token on a repeat consent; the earlier stored one is
            // then kept, and the keychain local state is marked only when a new refresh token
            // arrives.
            if (refreshToken != null) {
                preferences.setYoutubeRefreshToken(refreshToken)
                KeychainLocalState(preferences).store(KeychainPlatform.YouTube)
            }
            preferences.setYoutubeExpiresAt(expiresAt)

            pendingAuthUrl = null
            // The state carries the refresh token from this response, which can be null even when
            // one is still stored in preferences.
            mutableState.value = AuthState.Authenticated(accessToken, refreshToken, expiresAt)
        } catch (e: Exception) {
            pendingAuthUrl = null
            logger.errorWithThrowable("YouTubeAuthApi", e) { exchangeErrorMessage(e) }
            mutableState.value = AuthState.Error("Failed to exchange code for token: ${e.message}")
        }
    }

    private suspend fun fetchChannelInfo(accessToken: String): ConnectedUser {
        val body = fetchAccountJson(
            client = httpClient,
            url = "https://www.googleapis.com/youtube/v3/channels?part=snippet&mine=true",
            configure = { header("Authorization", "Bearer $accessToken") },
        )
        // Only the first channel in items is used. An account without one throws here, and the
        // exception leaves the lookup.
        val item = body["items"].asJsonArray()?.firstOrNull().asJsonObject()
            ?: error("The Google account has no YouTube channel")
        // A missing snippet leaves displayName null rather than failing.
        val snippet = item["snippet"].asJsonObject()
        return ConnectedUser(
            id = item.getNonBlankString("id"),
            displayName = snippet?.getNonBlankString("title"),
        )
    }

    /**
     * The stored refresh token is checked, with the current in-memory Authenticated state passed
     * as the hint that it can be assumed valid, and renewal goes through refreshToken below.
     */
    suspend fun checkGrant(): OAuthGrantStatus = checkStatus(
        token = preferences.getYoutubeRefreshToken(),
        assumeValid = mutableState.value is AuthState.Authenticated,
    ) { refreshToken(it) }

    suspend fun refreshToken(refreshToken: String): OAuthGrantStatus {
        // The grant is keychain-backed if either the passed token or the stored one passes
        // isUsable; in that case Google's endpoint is never called.
        if (KeychainLocalState.isUsable(refreshToken) || KeychainLocalState.isUsable(preferences.getYoutubeRefreshToken())) return syncKeychain()
        val outcome = refreshOAuthToken(
            client = httpClient,
            mutex = mutex,
            tokenUrl = "https://oauth2.googleapis.com/token",
            refreshToken = refreshToken,
            latestToken = { preferences.getYoutubeRefreshToken() },
            preferLatest = { mutableState.value.let { it is AuthState.Authenticated && it.expiresAt > getCurrentTimeMillis() } },
            parametersFor = { token ->
                Parameters.build {
                    append("grant_type", "refresh_token")
                    append("refresh_token", token)
                    append("client_id", clientId)
                    if (clientSecret.isNotBlank()) {
                        append("client_secret", clientSecret)
                    }
                }
            },
        )

        // Nothing was sent, so neither preferences nor state are touched.
        if (outcome.skippedNetworkCall) return OAuthGrantStatus.Valid

        val data = outcome.result
        if (data.status == OAuthGrantStatus.Revoked) {
            mutableState.value = AuthState.Error("YouTube grant revoked; reconnect required")
            return OAuthGrantStatus.Revoked
        }
        val responseBody = data.body
        return if (data.status == OAuthGrantStatus.Valid && responseBody != null) {
            try {
                val tokenResponse = Json.parseToJsonElement(responseBody).jsonObject
                val newAccessToken = tokenResponse["access_token"]?.jsonPrimitive?.content
                    ?: throw IllegalStateException("Could not extract access token from response")
                val expiresIn = tokenResponse["expires_in"]?.jsonPrimitive?.int ?: 3600
                val expiresAt = getCurrentTimeMillis() + (expiresIn * 1000L)
                // Only the access token and expiry are persisted; a refresh token in the response,
                // if any, is not stored.
                preferences.setYoutubeAccessToken(newAccessToken)
                preferences.setYoutubeExpiresAt(expiresAt)
                // refreshTokenUsed is the refresh token the helper actually sent, which can differ from
                // the argument.
                mutableState.value = AuthState.Authenticated(newAccessToken, outcome.refreshTokenUsed, expiresAt)
                OAuthGrantStatus.Valid
            } catch (e: Exception) {
                mutableState.value = AuthState.Error("Failed to refresh token: ${e.message}")
                OAuthGrantStatus.Unreachable
            }
        } else {
            // Any other status, or Valid without a body, puts the state into Error and returns the
            // helper's status unchanged.
            mutableState.value = AuthState.Error("Failed to refresh token")
            data.status
        }
    }

    private suspend fun syncKeychain(): OAuthGrantStatus = GrantStatusRefresher.refreshStatus(
        client = keychain,
        platform = KeychainPlatform.YouTube,
        mutex = mutex,
        nowMs = ::getCurrentTimeMillis,
        access = {
            val token = preferences.getYoutubeAccessToken()?.takeIf { it.isNotBlank() }
            val expiry = preferences.getYoutubeExpiresAt()
            if (token != null && expiry != null) token to expiry else null
        },
        replaceAccess = { token, expiresAt ->
            preferences.setYoutubeAccessToken(token)
            preferences.setYoutubeExpiresAt(expiresAt)
            mutableState.value = AuthState.Authenticated(token, "tangle-keychain", expiresAt)
        },
        clearGrant = {
            mutableState.value = AuthState.Error("YouTube grant revoked; reconnect required")
        },
    )

    fun disconnect() {
        // Unlike clearSession, this also removes the keychain local marker, so the next
        // refreshToken call will not take the keychain path because of it.
        KeychainLocalState(preferences).clear(KeychainPlatform.YouTube)
        clearSession()
    }

    fun clearSession() {
        pendingAuthUrl = null
        // Stops the local callback handling on the port, so a late redirect cannot complete a
        // sign-in after the session is cleared.
        cancelForPlatform(callbackPort, OAuthPlatform.YouTube)
        preferences.setYoutubeAccessToken(null)
        preferences.setYoutubeRefreshToken(null)
        preferences.setYoutubeExpiresAt(null)
        // The keychain expiry is cleared as well, even though the keychain marker itself is kept
        // by this method.
        preferences.setKeychainExpiresAt(null)
        mutableState.value = AuthState.Disconnected
    }

    private fun onAuthError(error: String) {
        // Dropping the pending URL makes the next startAuthentication generate a new verifier,
        // challenge and state.
        pendingAuthUrl = null
        mutableState.value = AuthState.Error("Authentication error: $error")
    }

    private fun logRetry(attempt: Int, e: Throwable) {
        logger.warn("YouTubeAuthApi") { "Retrying YouTube token exchange after transport failure (attempt $attempt): ${e.message}" }
    }
    private fun exchangeFailedMessage(statusCode: Int, responseText: String) = "YouTube token exchange failed: ${formatHttpError(statusCode, responseText)}"

    private fun exchangeFailedText(error: String) = "YouTube token exchange failed: $error"

    private fun exchangeErrorMessage(e: Exception) = "Failed to exchange YouTube code for token: ${e.message}"
}
