/*
 * Manages the SoundCloud OAuth connection. At construction it restores a stored grant from
 * preferences. It runs the PKCE authorization-code flow through a local callback listener,
 * exchanges the returned code for tokens, and later refreshes them either against the token
 * endpoint or through the keychain. Results are published through one state flow, while
 * preferences carry the tokens, expiry, username and code verifier between steps.
 * buildAuthorizationUrl must run before exchangeCode, because it saves the verifier that the
 * exchange reads, and the failure and cancel paths clear that verifier together with the cached
 * authorization URL.
 */
package com.velnoro.p3.platform.soundcloud.auth

import com.velnoro.p3.api.keychain.KeychainPlatform
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.domain.sync.connect.ConnectedUser
import com.velnoro.p3.domain.sync.connect.ConnectionChoice
import com.velnoro.p3.domain.sync.connect.SourceConnectionGuard
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.logging.Sha256
import com.velnoro.music.platform.AuthState
import com.velnoro.platform.auth.DebugOAuthGrant
import com.velnoro.platform.auth.OAuthGrantProvider
import com.velnoro.platform.auth.OAuthGrantStatus
import com.velnoro.platform.auth.OAuthPlatform
import com.velnoro.platform.auth.TokenStore
import com.velnoro.platform.auth.checkStatus
import com.velnoro.platform.auth.chooseConnection
import com.velnoro.platform.auth.fetchAccountJson
import com.velnoro.platform.auth.OAuthHttpSupport.formatHttpError
import com.velnoro.platform.auth.getNonBlankString
import com.velnoro.platform.auth.normalizeOutcome
import com.velnoro.platform.auth.refreshToken
import com.velnoro.platform.auth.OAuthHttpSupport.retryWithBackoff
import com.velnoro.app.platform.keychain.GrantStatusRefresher
import com.velnoro.app.platform.keychain.KeychainApiClient2
import com.velnoro.app.platform.keychain.KeychainLocalState
import com.velnoro.platform.spotify.api.AuthApiUtils.cancelForPlatform
import com.velnoro.platform.spotify.api.AuthApiUtils.encodeBase64Url
import com.velnoro.platform.spotify.api.getCurrentTimeMillis
import com.velnoro.platform.spotify.api.AuthApiUtils.logMessage
import com.velnoro.platform.spotify.api.AuthApiUtils.newUuid
import com.velnoro.platform.spotify.api.AuthApiUtils.randomVerifier
import com.velnoro.platform.spotify.api.AuthApiUtils.runAuthentication

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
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

class SoundCloudAuth(
    private val httpClient: HttpClient,
    private val preferences: PreferencesRepository,
    private val keychainStore: KeychainApiClient2
) {
    /**
     * Looked up from Logger2.instance() on every access rather than captured once at construction.
     */
    private val logger: Logger2
        get() = Logger2.instance()

    private val CLIENT_ID = "YOUR_SOUNDCLOUD_CLIENT_ID"
    private val CLIENT_SECRET = "YOUR_SOUNDCLOUD_CLIENT_SECRET"
    private val AUTH_PORT = 8080
    /**
     * Public, and used in three places that must agree: the authorize URL, the token-exchange
     * form, and (through AUTH_PORT) the port the callback listener binds.
     */
    val REDIRECT_URI = "http://localhost:$AUTH_PORT/callback"
    private val SCOPE = "me:read"

    private val _state = MutableStateFlow<AuthState>(AuthState.Disconnected)
    val state: StateFlow<AuthState> = _state
    /**
     * Captured just before startAuthFlow switches to SignedOut, so a cancelled connection choice
     * can restore it through normalizeOutcome.
     */
    private var previousState: AuthState = AuthState.Disconnected
    /**
     * The cached authorize URL, reused while the state stays SignedOut so a repeated start keeps
     * the same state token and verifier; the exit paths reset it to null.
     */
    private var currentAuthUrl: String? = null
    private val refreshMutex = Mutex()
    var connectionListener: SourceConnectionGuard? = null
    var grantProvider: OAuthGrantProvider? = null

    init {
        // Filled synchronously from preferences, so collectors see a stored grant before any
        // network call.
        _state.value = loadStoredState()
    }

    /**
     * A non-blank refresh token alone is enough; for example, refresh "r" with no access token or
     * expiry gives Authenticated("", "r", 0), which hasValidToken treats as expired. Without a
     * refresh token, a non-blank access token and an expiry are both required, otherwise the
     * result is Disconnected.
     */
    private fun loadStoredState(): AuthState {
        val token = preferences.getSoundCloudAccessToken()
        val refreshToken = preferences.getSoundCloudRefreshToken()
        val expiresAt = preferences.getSoundCloudTokenExpiry()
        return when {
            refreshToken != null && refreshToken.isNotBlank() ->
                AuthState.Authenticated(token ?: "", refreshToken, expiresAt ?: 0L)

            token != null && token.isNotBlank() && expiresAt != null ->
                AuthState.Authenticated(token, refreshToken, expiresAt)

            else -> AuthState.Disconnected
        }
    }

    /** Reloads state from preferences, leaving a SignedOut state untouched. */
    fun reloadState() {
        // SignedOut marks an authorization in progress; overwriting it would defeat the URL-reuse
        // check in startAuthFlow.
        if (_state.value !is AuthState.SignedOut) _state.value = loadStoredState()
    }

    suspend fun startAuthFlow() {
        // A grant found by the provider is stored directly, and no browser flow or listener is
        // started.
        grantProvider?.findGrant(OAuthPlatform.SoundCloud)?.let {
            storeGrant(it)
            return
        }

        try {
            // Thrown only to reach the catch below, so the caller sees an Error state rather than
            // an exception.
            if (CLIENT_ID.isEmpty() || REDIRECT_URI.isEmpty()) {
                throw IllegalStateException("Client ID or Redirect URI is not set in the configuration.")
            }

            val existing = currentAuthUrl
            // Reuse happens only when already SignedOut with a cached URL. Otherwise the current
            // state is remembered, SignedOut is published, and a new URL is built, which also
            // replaces the stored state token and verifier.
            val authUrl = if (_state.value is AuthState.SignedOut && existing != null) {
                existing
            } else {
                previousState = _state.value
                _state.value = AuthState.SignedOut
                buildAuthorizationUrl().also { currentAuthUrl = it }
            }

            // Starts the listener on AUTH_PORT; a received code goes to exchangeCode, and a
            // listener error goes to showAuthError.
            runAuthentication(
                port = AUTH_PORT,
                platform = OAuthPlatform.SoundCloud,
                onCode = ::exchangeCode,
                onError = ::showAuthError,
            )

            // The URL is only handed to logMessage here; nothing else in this method uses it.
            logMessage(authUrl)

        } catch (e: Exception) {
            // Resets the flow so the next start builds a new URL and verifier.
            currentAuthUrl = null
            preferences.setSoundCloudCodeVerifier(null)
            _state.value = AuthState.Error("Failed to start authentication flow: ${e.message}")
        }
    }

    /**
     * Writes all four preference fields before publishing Authenticated; the verifier and
     * previousState are left as they are.
     */
    private fun storeGrant(grant: DebugOAuthGrant) {
        currentAuthUrl = null
        preferences.setSoundCloudAccessToken(grant.accessToken)
        preferences.setSoundCloudRefreshToken(grant.refreshToken)
        preferences.setSoundCloudTokenExpiry(grant.expiresAtMillis)
        preferences.setSoundCloudUsername(grant.displayName)
        _state.value = AuthState.Authenticated(grant.accessToken, grant.refreshToken, grant.expiresAtMillis)
    }

    /**
     * Has side effects as well as returning the URL. It saves a new state token to TokenStore and
     * a new verifier to preferences, so a code issued for an earlier URL would be exchanged with a
     * verifier that no longer matches.
     */
    fun buildAuthorizationUrl(): String {
        val stateToken = newUuid()
        TokenStore.storeToken(OAuthPlatform.SoundCloud, stateToken)
        val encodedScope = SCOPE.encodeURLParameter()
        val encodedRedirectUri = REDIRECT_URI.encodeURLParameter()
        val encodedClientId = CLIENT_ID.encodeURLParameter()

        // PKCE: keep the verifier for the token exchange and send its S256 challenge.
        val codeVerifier = randomVerifier()
        preferences.setSoundCloudCodeVerifier(codeVerifier)
        // The S256 challenge is the base64url encoding of the verifier's SHA-256 digest,
        // URL-encoded once more for the query string.
        val codeChallenge = encodeBase64Url(Sha256.sha256Text(codeVerifier)).encodeURLParameter()

        return buildString {
            append("https://secure.soundcloud.com/authorize")
            append("?client_id=$encodedClientId")
            append("&redirect_uri=$encodedRedirectUri")
            append("&response_type=code")
            append("&scope=$encodedScope")
            append("&state=${stateToken.encodeURLParameter()}")
            append("&code_challenge=$codeChallenge")
            append("&code_challenge_method=S256")
        }
    }

    suspend fun exchangeCode(code: String) {
        val verifier = preferences.getSoundCloudCodeVerifier()
        // Happens when clearCredentials or a failure path removed the verifier before the callback
        // arrived; no request is sent.
        if (verifier == null) {
            currentAuthUrl = null
            _state.value = AuthState.Error("Code verifier is missing.")
            return
        }
        try {
            // The form and request are rebuilt inside the block, so each retry sends a new
            // request; logRetry reports each retried transport failure.
            val response = retryWithBackoff(::logRetry) {
                val parameters = Parameters.build {
                    append("grant_type", "authorization_code")
                    append("code", code)
                    append("redirect_uri", REDIRECT_URI)
                    append("client_id", CLIENT_ID)
                    append("client_secret", CLIENT_SECRET)
                    append("code_verifier", verifier)
                }
                httpClient.prepareRequest {
                    method = HttpMethod.Post
                    url("https://secure.soundcloud.com/oauth/token")
                    setBody(FormDataContent(parameters))
                    contentType(ContentType.Application.FormUrlEncoded)
                }.execute()
            }

            val responseBody = response.bodyAsText()
            val statusCode = response.status.value
            // A body that is not JSON is logged with its status and then rethrown to the outer
            // catch, which sets the Error state.
            val json = try {
                Json.parseToJsonElement(responseBody).jsonObject
            } catch (e: Throwable) {
                logger.errorWithThrowable("SoundcloudAuthApi", e) {
                    "SoundCloud token exchange failed: ${formatHttpError(statusCode, responseBody)}"
                }
                throw e
            }
            // A JSON body without access_token, such as an error object, fails here with the
            // status and body in the message.
            val accessToken = json["access_token"]?.jsonPrimitive?.content
                ?: run {
                    val msg = formatHttpError(statusCode, responseBody)
                    logger.error("SoundcloudAuthApi") { "SoundCloud token exchange failed: $msg" }
                    throw IllegalStateException("Could not extract access token from response ($msg)")
                }
            val refreshToken = json["refresh_token"]?.jsonPrimitive?.content
            // Defaults to 3600 seconds. For example, now = 1_000_000 ms gives expiresAt =
            // 1_000_000 + 3_600_000 = 4_600_000; the 1000L keeps the multiplication in Long.
            val expiresIn = json["expires_in"]?.jsonPrimitive?.int ?: 3600
            val expiresAt = getCurrentTimeMillis() + (expiresIn * 1000L)

            // The user is fetched lazily with the new token; on Cancel the tokens are discarded
            // without being saved, and the earlier state comes back.
            val choice = chooseConnection(connectionListener, SourceType.Soundcloud, { fetchUser(accessToken) })
            if (choice == ConnectionChoice.Cancel) {
                preferences.setSoundCloudCodeVerifier(null)
                currentAuthUrl = null
                _state.value = normalizeOutcome(previousState)
                return
            }

            preferences.setSoundCloudAccessToken(accessToken)
            // Without a returned refresh token, the stored one is kept, and the keychain
            // signed-out mark set by signOut is not cleared.
            if (refreshToken != null) {
                preferences.setSoundCloudRefreshToken(refreshToken)
                KeychainLocalState(preferences).clearSignedOut(KeychainPlatform.SoundCloud)
            }
            preferences.setSoundCloudTokenExpiry(expiresAt)
            currentAuthUrl = null
            preferences.setSoundCloudCodeVerifier(null)
            _state.value = AuthState.Authenticated(accessToken, refreshToken, expiresAt)

        } catch (e: Exception) {
            // Any failure, including the rethrown parse error and retries that are used up, ends
            // the flow and drops the verifier.
            currentAuthUrl = null
            preferences.setSoundCloudCodeVerifier(null)
            logger.errorWithThrowable("SoundcloudAuthApi", e) {
                "Failed to exchange SoundCloud code for token: ${e.message}"
            }
            _state.value = AuthState.Error("Failed to exchange code for token: ${e.message}")
        }
    }

    /**
     * Calls /me with the OAuth header and maps the non-blank id and username into a ConnectedUser.
     */
    private suspend fun fetchUser(accessToken: String): ConnectedUser = fetchAccountJson(
        httpClient,
        "https://api.soundcloud.com/me",
        { addAuthHeader(accessToken, this) },
    ).let { ConnectedUser(it.getNonBlankString("id"), it.getNonBlankString("username")) }

    // region Token Refresh

    /** Checks whether the stored grant is still valid, refreshing it if needed. */
    suspend fun checkGrant(): OAuthGrantStatus = checkStatus(getStoredToken(), _state.value is AuthState.Authenticated, ::refreshToken)

    /**
     * When either the given or the stored refresh token belongs to the keychain, the keychain path
     * handles the refresh. Otherwise the shared helper runs under refreshMutex, and it may skip
     * the request when hasValidToken reports the current state still valid.
     */
    suspend fun refreshToken(refreshToken: String): OAuthGrantStatus {
        // Keychain-managed tokens are refreshed through the keychain instead of the token endpoint.
        if (KeychainLocalState.isKeychainToken(refreshToken) || KeychainLocalState.isKeychainToken(getStoredToken())) {
            return refreshFromKeychain()
        }
        val grant = refreshToken(
            client = httpClient,
            mutex = refreshMutex,
            tokenUrl = "https://secure.soundcloud.com/oauth/token",
            refreshToken = refreshToken,
            latestToken = ::getStoredToken,
            preferLatest = ::hasValidToken,
            parametersFor = ::refreshParameters,
        )
        // Skipped calls leave state and preferences untouched.
        if (grant.skippedNetworkCall) return OAuthGrantStatus.Valid

        val status = grant.result.status
        val body = grant.result.body
        return when {
            // Revocation is published as an Error so the UI asks for a reconnect.
            status == OAuthGrantStatus.Revoked -> {
                _state.value = AuthState.Error("SoundCloud grant revoked; reconnect required")
                OAuthGrantStatus.Revoked
            }
            status == OAuthGrantStatus.Valid && body != null -> {
                try {
                    val json = Json.parseToJsonElement(body).jsonObject
                    val accessToken = json["access_token"]?.jsonPrimitive?.content
                        ?: throw IllegalStateException("Could not extract access token from response")
                    // A rotated refresh token replaces the old one; when none is returned, the
                    // token actually sent is kept.
                    val newRefreshToken = json["refresh_token"]?.jsonPrimitive?.content
                        ?: grant.refreshTokenUsed
                    val expiresIn = json["expires_in"]?.jsonPrimitive?.int ?: 3600
                    val expiresAt = getCurrentTimeMillis() + (expiresIn * 1000L)

                    preferences.setSoundCloudAccessToken(accessToken)
                    preferences.setSoundCloudRefreshToken(newRefreshToken)
                    preferences.setSoundCloudTokenExpiry(expiresAt)
                    _state.value = AuthState.Authenticated(accessToken, newRefreshToken, expiresAt)
                    OAuthGrantStatus.Valid
                } catch (e: Exception) {
                    _state.value = AuthState.Error("Failed to refresh token: ${e.message}")
                    OAuthGrantStatus.Unreachable
                }
            }
            else -> {
                // Any other status is passed back unchanged after publishing a generic Error.
                _state.value = AuthState.Error("Failed to refresh token")
                status
            }
        }
    }

    /** Refreshes the grant status from the token stored in the keychain. */
    private suspend fun refreshFromKeychain(): OAuthGrantStatus = GrantStatusRefresher.refreshStatus(
        keychainStore, KeychainPlatform.SoundCloud, refreshMutex,
        ::getCurrentTimeMillis,
        ::loadKeychainCredentials, ::saveKeychainToken, ::markRevoked,
    )

    // endregion

    fun signOut() {
        // The signed-out mark is set before the credentials are wiped; exchangeCode clears it only
        // when a later exchange yields a refresh token.
        KeychainLocalState(preferences).markSignedOut(KeychainPlatform.SoundCloud)
        clearCredentials()
    }

    /**
     * Also cancels a listener still waiting on AUTH_PORT, and it overrides a SignedOut state,
     * unlike reloadState.
     */
    fun clearCredentials() {
        currentAuthUrl = null
        cancelForPlatform(AUTH_PORT, OAuthPlatform.SoundCloud)
        preferences.setSoundCloudAccessToken(null)
        preferences.setSoundCloudRefreshToken(null)
        preferences.setSoundCloudTokenExpiry(null)
        preferences.setSoundCloudUsername(null)
        preferences.setSoundCloudCodeVerifier(null)
        _state.value = AuthState.Disconnected
    }

    /**
     * Returns the refresh token, not the access token; both the keychain check and the refresh
     * helper's latest-token lookup rely on this.
     */
    private fun getStoredToken(): String? {
        return preferences.getSoundCloudRefreshToken()
    }

    /**
     * True only for an Authenticated state whose expiry is in the future; a restored expiry of 0
     * always fails.
     */
    private fun hasValidToken(): Boolean {
        val authenticated = _state.value as? AuthState.Authenticated ?: return false
        return authenticated.expiresAt > getCurrentTimeMillis()
    }

    /**
     * The same client credentials as the code exchange, with grant_type refresh_token.
     */
    private fun refreshParameters(refreshToken: String): Parameters = Parameters.build {
        append("grant_type", "refresh_token")
        append("refresh_token", refreshToken)
        append("client_id", CLIENT_ID)
        append("client_secret", CLIENT_SECRET)
    }

    /**
     * Returns null unless both a non-blank access token and an expiry are stored.
     */
    private fun loadKeychainCredentials(): Pair<String, Long>? {
        val token = preferences.getSoundCloudAccessToken()?.takeIf { it.isNotBlank() }
        val expiresAt = preferences.getSoundCloudTokenExpiry()
        if (token == null || expiresAt == null) return null
        return token to expiresAt
    }

    private fun saveKeychainToken(token: String, expiresAt: Long) {
        preferences.setSoundCloudAccessToken(token)
        preferences.setSoundCloudTokenExpiry(expiresAt)
        // The refresh field of the published state is a fixed literal, not a value read from
        // preferences.
        _state.value = AuthState.Authenticated(token, "tangle-keychain", expiresAt)
    }

    /**
     * Publishes the same message as the revoked branch in refreshToken.
     */
    private fun markRevoked() {
        _state.value = AuthState.Error("SoundCloud grant revoked; reconnect required")
    }

    /**
     * Clears the cached URL and verifier, so the next start begins a new flow.
     */
    private fun showAuthError(message: String) {
        currentAuthUrl = null
        preferences.setSoundCloudCodeVerifier(null)
        _state.value = AuthState.Error("Authentication error: $message")
    }

    /**
     * Receives the attempt number from retryWithBackoff and only logs it.
     */
    private fun logRetry(attempt: Int, e: Throwable) {
        logger.warn("SoundcloudAuthApi") {
            "Retrying SoundCloud token exchange after transport failure (attempt $attempt): ${e.message}"
        }
    }

    private fun addAuthHeader(accessToken: String, request: HttpRequestBuilder) {
        // Uses the "OAuth" scheme prefix rather than "Bearer".
        request.header(HttpHeaders.Authorization, "OAuth $accessToken")
    }
}
