/*
 * Runs the TIDAL OAuth sign-in with a PKCE code challenge, trades the returned code for access and
 * refresh tokens, and keeps them fresh, publishing each change through authState. beginAuthFlow
 * builds the authorize URL, storing a state value and a code verifier, then passes the callback
 * port to runAuthentication, which calls exchangeCode with the code. exchangeCode posts the code
 * and stored verifier, asks the SourceConnectionGuard listener to confirm the account, and only
 * then writes tokens to preferences. refreshToken refreshes through the keychain when the stored
 * handle is a placeholder, or posts a refresh grant itself; both paths share one Mutex.
 * Preferences are the durable store, and loadStoredState rebuilds the flow value from them.
 */
package com.velnoro.p3.platform.tidal.api

import com.velnoro.p3.api.keychain.KeychainPlatform
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.domain.sync.connect.ConnectedUser
import com.velnoro.p3.domain.sync.connect.ConnectionChoice
import com.velnoro.p3.domain.sync.connect.SourceConnectionGuard
import com.velnoro.p3.logging.sha256Text
import com.velnoro.music.platform.AuthState
import com.velnoro.platform.auth.OAuthGrantStatus
import com.velnoro.platform.auth.OAuthPlatform
import com.velnoro.platform.auth.TokenStore
import com.velnoro.platform.auth.asJsonObject
import com.velnoro.platform.auth.checkStatus
import com.velnoro.platform.auth.chooseConnection
import com.velnoro.platform.auth.fetchAccountJson
import com.velnoro.platform.auth.getNonBlankString
import com.velnoro.platform.auth.normalizeOutcome
import com.velnoro.platform.auth.refreshToken
import com.velnoro.app.platform.keychain.KeychainApiClient
import com.velnoro.app.platform.keychain.KeychainLocalState
import com.velnoro.app.platform.keychain.GrantStatusRefresher.refreshStatus
import com.velnoro.platform.spotify.api.RedirectUris.buildRedirectUri
import com.velnoro.platform.spotify.api.AuthApiUtils.cancelPendingAuth
import com.velnoro.platform.spotify.api.AuthApiUtils.encodeBase64Url
import com.velnoro.platform.spotify.api.AuthApiUtils.nowMillis as getCurrentTimeMillis
import com.velnoro.platform.spotify.api.AuthApiUtils.logMessage
import com.velnoro.platform.spotify.api.AuthApiUtils.newUuid
import com.velnoro.platform.spotify.api.AuthApiUtils.randomVerifier
import com.velnoro.platform.spotify.api.AuthApiUtils.runAuthentication
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.parameter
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

/**
 * Signs in to TIDAL with OAuth (PKCE), exchanges the code for tokens and refreshes them.
 */
class TidalAuthManager(
    private val httpClient: HttpClient,
    private val preferences: PreferencesRepository,
    private val keychain: KeychainApiClient,
) {
    private val clientId = "YOUR_TIDAL_CLIENT_ID"
    private val callbackPort = 8889
    /**
     * Built from callbackPort, the same port given to runAuthentication and cancelPendingAuth, so
     * the redirect_uri sent in the token request matches the one in the authorize URL.
     */
    private val redirectUri = buildRedirectUri(OAuthPlatform.Tidal, callbackPort)
    /**
     * Space-separated scope list, URL-encoded as a whole in buildAuthUrl.
     */
    private val scopes = "user.read playlists.read playlists.write " +
        "collection.read collection.write " +
        "search.read " +
            "playback"

    /**
     * The initial Disconnected value is replaced in init by whatever preferences hold.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Disconnected)
    /** State to return to when a new connection is cancelled. */
    private var lastState: AuthState = AuthState.Disconnected
    /** Asked to confirm a new connection before it is stored. */
    private var listener: SourceConnectionGuard? = null
    fun setListener(l: SourceConnectionGuard?) { listener = l }
    val authState: StateFlow<AuthState> = _authState
    /**
     * Handed to both refreshStatus and the shared refresh helper, so the keychain path and the
     * direct path take the same lock.
     */
    private val mutex = Mutex()

    init {
        _authState.value = loadStoredState()
    }

    fun refreshState() {
        // While a sign-in is pending the state stays SignedOut, so re-reading preferences cannot
        // overwrite it halfway through the flow.
        if (_authState.value is AuthState.SignedOut) return
        _authState.value = loadStoredState()
    }

    private fun loadStoredState(): AuthState {
        val username = preferences.getTidalAccessToken()
        val verifier = preferences.getTidalRefreshToken()
        val expiry = preferences.getTidalTokenExpiry() ?: 0L
        // A non-blank refresh token alone decides the result; a missing access token becomes ""
        // and a missing expiry becomes 0, so such an entry reads as Authenticated but already
        // expired.
        return if (verifier.isNullOrBlank()) {
            AuthState.Disconnected
        } else {
            AuthState.Authenticated(username ?: "", verifier, expiry)
        }
    }

    private var pendingAuthUrl: String? = null

    fun clearSession() {
        pendingAuthUrl = null
        // Stops any callback listener still waiting on the port, and dropping the cached URL makes
        // the next beginAuthFlow build a fresh state and verifier.
        cancelPendingAuth(callbackPort)
        preferences.setTidalAccessToken(null)
        preferences.setTidalRefreshToken(null)
        preferences.setTidalTokenExpiry(null)
        preferences.setTidalUserId(null)
        preferences.setTidalUserName(null)
        // With the verifier gone, a late callback reaching exchangeCode throws "Code verifier not
        // found" and ends in Error instead of storing tokens.
        preferences.setTidalCodeVerifier(null)
        _authState.value = AuthState.Disconnected
    }

    suspend fun validateGrant(): OAuthGrantStatus {
        // checkStatus gets the stored refresh token, whether the current state is Authenticated,
        // and this manager's refreshToken as the refresh callback.
        return checkStatus(preferences.getTidalRefreshToken(), _authState.value is AuthState.Authenticated, this::refreshToken)
    }

    fun logout() {
        // Only logout clears the local keychain record; clearSession on its own leaves it in
        // place.
        KeychainLocalState(preferences).clear(KeychainPlatform.Tidal)
        clearSession()
    }

    suspend fun beginAuthFlow() {
        try {
            if (clientId.isEmpty() || redirectUri.isEmpty()) {
                throw IllegalStateException("Client ID or Redirect URI is not set in the configuration.")
            }
            // A retry while SignedOut with a cached URL reuses it, so the state and verifier
            // stored for it stay valid; otherwise the current state is kept in lastState for a
            // cancelled connection, and a new URL, state and verifier replace the old ones.
            val authUrl = if (_authState.value is AuthState.SignedOut && pendingAuthUrl != null) {
                pendingAuthUrl!!
            } else {
                lastState = _authState.value
                _authState.value = AuthState.SignedOut
                val newUrl = buildAuthUrl()
                pendingAuthUrl = newUrl
                newUrl
            }
            logMessage(authUrl)
            // The error callback drops the cached URL, so the next attempt starts over with a new
            // state and verifier.
            runAuthentication(
                callbackPort,
                OAuthPlatform.Tidal,
                ::exchangeCode,
                { err ->
                    pendingAuthUrl = null
                    _authState.value = AuthState.Error("Authentication error: $err")
                },
            )
        } catch (e: Exception) {
            // Any exception, including the configuration check, ends in Error and drops the cached
            // URL.
            pendingAuthUrl = null
            _authState.value = AuthState.Error("Failed to start authentication flow: ${e.message}")
        }
    }

    private fun buildAuthUrl(): String {
        // Generate a unique state, kept so the callback can be checked against it
        val state = newUuid()
        // Stored under the Tidal platform so the callback's state parameter can be checked against
        // it.
        TokenStore.storeToken(OAuthPlatform.Tidal, state)
        val encodedScopes = scopes.encodeURLParameter()
        val encodedRedirectUri = redirectUri.encodeURLParameter()

        val codeVerifier = randomVerifier()
        // Kept in preferences because exchangeCode runs later, from the callback, and reads it
        // from there.
        preferences.setTidalCodeVerifier(codeVerifier)

        // The challenge is the SHA-256 of the verifier passed through encodeBase64Url, which
        // matches the S256 method named in the URL.
        val codeChallenge = encodeBase64Url(sha256Text(codeVerifier))

        // Scopes and redirect URI are URL-encoded above; the state and challenge are inserted as
        // produced.
        return "https://login.tidal.com/authorize" +
            "?client_id=$clientId" +
            "&response_type=code" +
            "&redirect_uri=$encodedRedirectUri" +
            "&scope=$encodedScopes" +
            "&state=$state" +
            "&code_challenge_method=S256" +
            "&code_challenge=$codeChallenge"
    }

    suspend fun exchangeCode(code: String) {
        try {
            val codeVerifier = preferences.getTidalCodeVerifier() ?: throw IllegalStateException("Code verifier not found")

            val response = httpClient.post("https://auth.tidal.com/v1/oauth2/token") {
                setBody(
                    FormDataContent(
                        Parameters.build {
                            append("grant_type", "authorization_code")
                            append("code", code)
                            append("redirect_uri", redirectUri)
                            append("client_id", clientId)
                            append("code_verifier", codeVerifier)
                        }
                    )
                )
                contentType(ContentType.Application.FormUrlEncoded)
            }

            val responseBody = response.bodyAsText()
            val jsonObject = Json.parseToJsonElement(responseBody).jsonObject
            val accessToken = jsonObject["access_token"]?.jsonPrimitive?.content
                ?: throw IllegalStateException("Could not extract access token from response: $responseBody")

            val refreshToken = jsonObject["refresh_token"]?.jsonPrimitive?.content
                ?: throw IllegalStateException("Could not extract refresh token from response: $responseBody")

            // expires_in is in seconds and defaults to 3600; for example, 7200 at a current time
            // of 1,000,000 ms gives an expiry of 8,200,000 ms.
            val expiresIn = jsonObject["expires_in"]?.jsonPrimitive?.int ?: 3600
            val expiryTime = getCurrentTimeMillis() + expiresIn * 1000L

            // The user may decline the connection; then return to the state before sign-in.
            if (chooseConnection(listener, SourceType.Tidal) {
                    // The account lookup runs with the new access token inside chooseConnection,
                    // before anything is stored, so the listener sees who is connecting.
                    fetchUser(accessToken)
                } == ConnectionChoice.Cancel
            ) {
                // On cancel none of the new tokens are kept, and the state goes back to what it
                // was before beginAuthFlow, through normalizeOutcome.
                preferences.setTidalCodeVerifier(null)
                pendingAuthUrl = null
                _authState.value = normalizeOutcome(lastState)
                return
            }

            preferences.setTidalAccessToken(accessToken)
            preferences.setTidalRefreshToken(refreshToken)
            // The keychain record is saved only after both tokens are written.
            KeychainLocalState(preferences).save(KeychainPlatform.Tidal)
            preferences.setTidalTokenExpiry(expiryTime)
            // Clearing the verifier means the same code cannot be exchanged a second time.
            preferences.setTidalCodeVerifier(null)
            pendingAuthUrl = null
            _authState.value = AuthState.Authenticated(accessToken, refreshToken, expiryTime)
        } catch (e: Exception) {
            pendingAuthUrl = null
            _authState.value = AuthState.Error("Failed to exchange code for token: ${e.message}")
        }
    }

    private suspend fun fetchUser(accessToken: String): ConnectedUser {
        val root = fetchAccountJson(httpClient, "https://openapi.tidal.com/v2/users/me") {
            header("Authorization", "Bearer $accessToken")
            header("Accept", "application/vnd.api+json")
            // countryCode comes from preferences and falls back to "US" when none is stored.
            parameter("countryCode", preferences.getCountryCode() ?: "US")
        }
        val data = root["data"].asJsonObject()
            ?: throw IllegalStateException("TIDAL user answer has no data")
        val attributes = data["attributes"].asJsonObject()
        // First and last names are joined with a space, and the username is used only when both
        // are absent; with only a first name the display name is that name alone, and with no
        // names and no username it is null.
        val name = listOfNotNull(
            attributes?.getNonBlankString("firstName"),
            attributes?.getNonBlankString("lastName"),
        ).joinToString(" ").takeIf { it.isNotBlank() } ?: attributes?.getNonBlankString("username")
        return ConnectedUser(
            id = data.getNonBlankString("id"),
            displayName = name
        )
    }

    /**
     * Returns the grant status and updates authState to match; the keychain path serves
     * placeholder handles, and all other tokens are sent to the token endpoint directly.
     */
    suspend fun refreshToken(refreshToken: String): OAuthGrantStatus {
        // Placeholder refresh handles are refreshed through the keychain.
        if (KeychainLocalState.isPlaceholder(refreshToken) ||
            KeychainLocalState.isPlaceholder(preferences.getTidalRefreshToken())) {
            return refreshStatus(
                keychain, KeychainPlatform.Tidal, mutex, ::getCurrentTimeMillis,
                access = storedCredentials@{
                    // Gives the stored access token and expiry as a pair, or null when the token
                    // is missing or blank or there is no expiry.
                    val t = preferences.getTidalAccessToken()?.takeIf(String::isNotBlank) ?: return@storedCredentials null
                    val e = preferences.getTidalTokenExpiry() ?: return@storedCredentials null
                    t to e
                },
                replaceAccess = { t, e ->
                    preferences.setTidalAccessToken(t)
                    preferences.setTidalTokenExpiry(e)
                    _authState.value = AuthState.Authenticated(t, "tangle-keychain", e)
                },
                clearGrant = { _authState.value = AuthState.Error("Tidal grant revoked; reconnect required") },
            )
        }
        // latestToken lets the helper pick up a refresh token stored meanwhile, and preferLatest
        // is true only while the current state is Authenticated and not yet expired.
        val attempt = refreshToken(
            client = httpClient,
            mutex = mutex,
            tokenUrl = "https://auth.tidal.com/v1/oauth2/token",
            refreshToken = refreshToken,
            latestToken = { preferences.getTidalRefreshToken() },
            preferLatest = {
                val cur = _authState.value
                cur is AuthState.Authenticated && cur.expiresAt > getCurrentTimeMillis()
            },
            parametersFor = { verifier ->
                Parameters.build {
                    append("grant_type", "refresh_token")
                    append("refresh_token", verifier)
                    append("client_id", clientId)
                }
            }
        )

        // When the helper made no network call, the current grant counts as valid and authState is
        // left unchanged.
        if (attempt.skippedNetworkCall) return OAuthGrantStatus.Valid
        val result = attempt.result
        if (result.status == OAuthGrantStatus.Revoked) {
            _authState.value = AuthState.Error("Tidal grant revoked; reconnect required")
            return OAuthGrantStatus.Revoked
        }
        if (result.status == OAuthGrantStatus.Valid && result.body != null) {
            return try {
                    val responseBody = result.body
                    val jsonObject = Json.parseToJsonElement(responseBody).jsonObject
                    val accessToken = jsonObject["access_token"]?.jsonPrimitive?.content
                        ?: throw IllegalStateException("Could not extract access token from response: $responseBody")

                    // The refresh token is replaced only when the response carries a new one;
                    // otherwise the stored one stays.
                    val newRefreshToken = jsonObject["refresh_token"]?.jsonPrimitive?.content
                    val expiresIn = jsonObject["expires_in"]?.jsonPrimitive?.int ?: 3600
                    val expiryTime = getCurrentTimeMillis() + expiresIn * 1000L

                    preferences.setTidalAccessToken(accessToken)
                    if (newRefreshToken != null) {
                        preferences.setTidalRefreshToken(newRefreshToken)
                    }
                    preferences.setTidalTokenExpiry(expiryTime)
                    // The state carries the new refresh token, or else the one the helper actually
                    // sent.
                    val newVerifier = newRefreshToken ?: attempt.refreshTokenUsed
                    _authState.value = AuthState.Authenticated(accessToken, newVerifier, expiryTime)

                    OAuthGrantStatus.Valid
                } catch (e: Exception) {
                _authState.value = AuthState.Error("Failed to refresh token: ${e.message}")
                // A body that cannot be parsed is reported as Unreachable with an Error state, not
                // as Revoked.
                OAuthGrantStatus.Unreachable
            }
        }
        // Reached for any other status, or for Valid without a body; the helper's status is
        // returned unchanged.
        _authState.value = AuthState.Error("Failed to refresh token")
        return result.status
    }
}
