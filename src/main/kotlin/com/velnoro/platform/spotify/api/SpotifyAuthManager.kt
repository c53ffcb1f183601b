/*
 * Runs Spotify sign-in with the OAuth authorization-code flow and PKCE, stores the tokens in
 * preferences, refreshes them, and publishes the outcome as a StateFlow of AuthState.
 * startAuthorization either saves a ready-made grant or builds an authorize URL, saving the PKCE
 * verifier and the state value, and listens on the callback port. The received code then flows
 * into exchangeCodeForToken, which trades it for tokens, lets pendingChoice confirm the account,
 * and persists the result. getAccessToken calls ensureValidToken, which calls refreshToken. That
 * method sends keychain-marked tokens to refreshViaKeychain and all others to the shared refresh
 * helper, and both paths get the same mutex. The state value SignedOut doubles as the marker that
 * a sign-in is in progress, and it works together with pendingAuthUrl and currentState.
 */
package com.velnoro.platform.spotify.api

import com.velnoro.p3.api.keychain.KeychainPlatform
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.domain.sync.connect.ConnectedUser
import com.velnoro.p3.domain.sync.connect.ConnectionChoice
import com.velnoro.p3.domain.sync.connect.SourceConnectionGuard
import com.velnoro.p3.logging.Sha256
import com.velnoro.music.platform.AuthState
import com.velnoro.network.UnauthorizedException
import com.velnoro.platform.auth.DebugOAuthGrant
import com.velnoro.platform.auth.OAuthGrantProvider
import com.velnoro.platform.auth.OAuthGrantStatus
import com.velnoro.platform.auth.OAuthPlatform
import com.velnoro.platform.auth.TokenStore
import com.velnoro.platform.auth.checkStatus
import com.velnoro.platform.auth.chooseConnection
import com.velnoro.platform.auth.fetchAccountJson
import com.velnoro.platform.auth.getNonBlankString
import com.velnoro.platform.auth.normalizeOutcome
import com.velnoro.app.platform.keychain.GrantStatusRefresher
import com.velnoro.app.platform.keychain.KeychainApiClient
import com.velnoro.app.platform.keychain.KeychainLocalState
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.ParametersBuilder
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import com.velnoro.platform.spotify.api.AuthApiUtils.cancelPendingAuth
import com.velnoro.platform.spotify.api.AuthApiUtils.encodeBase64Url
import com.velnoro.platform.spotify.api.AuthApiUtils.logMessage
import com.velnoro.platform.spotify.api.AuthApiUtils.newUuid
import com.velnoro.platform.spotify.api.AuthApiUtils.randomVerifier
import com.velnoro.platform.spotify.api.AuthApiUtils.runAuthentication

/**
 * preferences is the single persistent store for the tokens, expiry, display name and PKCE
 * verifier; keychain is used only by refreshViaKeychain.
 */
class SpotifyAuthManager(
    private val httpClient: HttpClient,
    private val preferences: PreferencesRepository,
    private val keychain: KeychainApiClient,
) {
    private val clientId = "YOUR_SPOTIFY_CLIENT_ID"
    /**
     * The same port builds the redirect URI and is passed to runAuthentication and
     * cancelPendingAuth, so these three must agree.
     */
    private val callbackPort = 8888
    /**
     * The authorize URL sends this value encoded, and the token exchange sends it raw as a form
     * field; OAuth requires both to name the same redirect URI.
     */
    private val redirectUri = RedirectUris.buildRedirectUri(
        OAuthPlatform.Spotify,
        callbackPort,
    )
    /**
     * Space-separated as OAuth scopes are; buildAuthUrl URL-encodes the whole string.
     */
    private val scopes = "user-library-read user-library-modify playlist-read-private playlist-modify-private playlist-modify-public"

    /**
     * Disconnected only until init replaces it with whatever loadStoredState finds.
     */
    private val mutableState = MutableStateFlow<AuthState>(AuthState.Disconnected)

    // State before the current sign-in started; restored when the user cancels the connection
    private var currentState: AuthState = AuthState.Disconnected

    // Hydrate from any persisted tokens
    init {
        mutableState.value = loadStoredState()
    }

    // Read-only view of the auth state; it is only changed through the private transitions below.
    val state: StateFlow<AuthState> = mutableState

    // Consulted before persisting a new sign-in
    var pendingChoice: SourceConnectionGuard? = null

    // Authorization URL of the sign-in currently in progress
    private var pendingAuthUrl: String? = null

    /**
     * The same Mutex goes to both refresh helpers, so direct and keychain refreshes share one
     * lock.
     */
    private val mutex = Mutex()

    /** Optional pre-authorized grant source; when it has a Spotify grant, [startAuthorization] skips the live OAuth flow. */
    var grantSource: OAuthGrantProvider? = null

    /** Re-hydrates state from persisted tokens unless a sign-in is in progress. */
    fun reloadState() {
        // Leaving SignedOut untouched keeps the in-progress marker, which startAuthorization needs
        // in order to reuse pendingAuthUrl.
        if (mutableState.value is AuthState.SignedOut) return
        mutableState.value = loadStoredState()
    }

    /**
     * Only a non-blank refresh token counts as connected; for example, refresh "r1" with no access
     * token and no expiry gives Authenticated("", "r1", 0), and an expiresAt of 0 is always in the
     * past.
     */
    private fun loadStoredState(): AuthState {
        val accessToken = preferences.getSpotifyAccessToken()
        val refreshToken = preferences.getSpotifyRefreshToken()
        val expiresAt = preferences.getSpotifyExpiresAt() ?: 0L
        return if (!refreshToken.isNullOrBlank()) {
            AuthState.Authenticated(accessToken.orEmpty(), refreshToken, expiresAt)
        } else {
            AuthState.Disconnected
        }
    }

    /**
     * Clears the persisted Spotify tokens, the pending PKCE verifier and any in-flight sign-in,
     * and resets the state to Disconnected.
     */
    fun clearStoredState() {
        pendingAuthUrl = null
        // Asks AuthApiUtils to cancel any sign-in waiting on the callback port before the stored
        // values are wiped.
        cancelPendingAuth(callbackPort)
        preferences.setSpotifyAccessToken(null)
        preferences.setSpotifyRefreshToken(null)
        preferences.setSpotifyExpiresAt(null)
        preferences.setSpotifyDisplayName(null)
        preferences.setSpotifyCodeVerifier(null)
        // currentState is left as it was; it is only read again after a new sign-in overwrites it.
        mutableState.value = AuthState.Disconnected
    }

    /**
     * Starts sign-in; every failure here ends in an Error state instead of an exception, because
     * of the catch below.
     */
    suspend fun startAuthorization() {
        // Skip the live OAuth flow when a matching pre-authorized grant exists.
        grantSource?.findGrant(OAuthPlatform.Spotify)?.let { grant ->
            storeGrant(grant)
            return
        }
        try {
            // Throwing here sends control into the catch, so a missing configuration surfaces as
            // AuthState.Error.
            if (clientId.isEmpty() || redirectUri.isEmpty()) {
                throw IllegalStateException("Client ID or Redirect URI is not set in the configuration.")
            }

            // A sign-in is already in progress: reuse its authorization URL instead of building a new one.
            val inFlightUrl = pendingAuthUrl
            // Repeated call during a sign-in: the URL, verifier and state value are reused, and
            // currentState is not overwritten, so a later cancel still restores the state from
            // before the first attempt.
            if (mutableState.value is AuthState.SignedOut && inFlightUrl != null) {
                logMessage(inFlightUrl)
                runAuthentication(
                    port = callbackPort,
                    platform = OAuthPlatform.Spotify,
                    onCode = { code -> exchangeCodeForToken(code) },
                    onError = { errorMsg ->
                        pendingAuthUrl = null
                        mutableState.value = AuthState.Error("Authentication error: $errorMsg")
                    }
                )
                return
            }

            // Mark sign-in as in progress; remember the previous state to restore on cancel.
            currentState = mutableState.value
            mutableState.value = AuthState.SignedOut

            // Side effects: stores a fresh state value in TokenStore and a fresh verifier in
            // preferences, replacing those of any earlier attempt.
            val authUrl = buildAuthUrl()
            pendingAuthUrl = authUrl
            logMessage(authUrl)
            // On success the code goes to exchangeCodeForToken; on error, pendingAuthUrl is
            // cleared so the next call builds a new URL.
            runAuthentication(
                port = callbackPort,
                platform = OAuthPlatform.Spotify,
                onCode = { code -> exchangeCodeForToken(code) },
                onError = { errorMsg ->
                    pendingAuthUrl = null
                    mutableState.value = AuthState.Error("Authentication error: $errorMsg")
                }
            )

        } catch (e: Exception) {
            // Clearing the URL means the next startAuthorization starts from scratch instead of
            // reusing a failed attempt.
            pendingAuthUrl = null
            mutableState.value = AuthState.Error("Failed to start authentication flow: ${e.message}")
        }
    }

    /**
     * Writes the grant's four fields and sets Authenticated directly; no connection guard or token
     * endpoint is involved.
     */
    private fun storeGrant(grant: DebugOAuthGrant) {
        pendingAuthUrl = null
        preferences.setSpotifyAccessToken(grant.accessToken)
        preferences.setSpotifyRefreshToken(grant.refreshToken)
        preferences.setSpotifyExpiresAt(grant.expiresAtMillis)
        preferences.setSpotifyDisplayName(grant.displayName)
        mutableState.value = AuthState.Authenticated(grant.accessToken, grant.refreshToken, grant.expiresAtMillis)
    }

    /**
     * PKCE S256: the challenge is the base64url form of SHA-256(verifier), and Spotify later
     * checks the verifier sent to the token endpoint against it.
     */
    private fun buildAuthUrl(): String {
        // A fresh random value for each authorization URL, kept so the callback can be checked against it.
        val state = newUuid()
        // One slot per platform, so each new URL replaces the state value expected from the
        // previous one.
        TokenStore.storeToken(OAuthPlatform.Spotify, state)
        val scopesEncoded = scopes.encodeURLParameter()
        val redirectUriEncoded = redirectUri.encodeURLParameter()
        val codeVerifier = randomVerifier()
        preferences.setSpotifyCodeVerifier(codeVerifier) // persisted for the token exchange
        val codeChallenge = encodeBase64Url(Sha256.sha256Text(codeVerifier))
        return "https://accounts.spotify.com/authorize" +
                "?client_id=$clientId" +
                "&response_type=code" +
                "&redirect_uri=$redirectUriEncoded" +
                "&scope=$scopesEncoded" +
                "&state=$state" +
                "&prompt=consent" +
                "&code_challenge_method=S256" +
                "&code_challenge=$codeChallenge"
    }

    /**
     * Needs the verifier saved by buildAuthUrl; without it the call fails at once and the state
     * becomes Error.
     */
    suspend fun exchangeCodeForToken(code: String) {
        try {
            val codeVerifier = preferences.getSpotifyCodeVerifier() ?: throw IllegalStateException("Code verifier not found")
            val formParameters = ParametersBuilder().apply {
                append("grant_type", "authorization_code")
                append("code", code)
                append("redirect_uri", this@SpotifyAuthManager.redirectUri)
                append("client_id", this@SpotifyAuthManager.clientId)
                append("code_verifier", codeVerifier)
            }.build()

            // The code is sent as a form-encoded POST together with the verifier; no client secret
            // is sent.
            val httpResponse = httpClient.post("https://accounts.spotify.com/api/token") {
                setBody(FormDataContent(formParameters))
                contentType(ContentType.Application.FormUrlEncoded)
            }

            // The body is parsed whatever the HTTP status; an error reply has no access_token, so
            // it throws below, and the body ends up in the Error message.
            val responseBody: String = httpResponse.bodyAsText()
            val jsonElement = Json.parseToJsonElement(responseBody)
            val jsonObject = jsonElement.jsonObject

            val accessToken =
                jsonObject["access_token"]?.jsonPrimitive?.content
                    ?: throw IllegalStateException("Could not extract access token from response: $responseBody")
            val refreshToken =
                jsonObject["refresh_token"]?.jsonPrimitive?.content
                    ?: throw IllegalStateException("Could not extract refresh token from response: $responseBody")
            // If expires_in is missing, 3600 seconds is assumed.
            val expiresIn = jsonObject["expires_in"]?.jsonPrimitive?.int ?: 3600
            // Multiplying by 1000L keeps the arithmetic in Long; 3600 gives now + 3,600,000 ms.
            val expiresAtMillis = getCurrentTimeMillis() + (expiresIn * 1000L)

            // Let the user confirm the account to connect; abort without persisting if declined.
            val outcome = chooseConnection(
                pendingChoice,
                SourceType.Spotify,
                lookup = {
                    val account = fetchAccountJson(
                        httpClient,
                        "https://api.spotify.com/v1/me",
                    ) { header("Authorization", "Bearer $accessToken") }
                    val id = account.getNonBlankString("id")
                    val displayName = account.getNonBlankString("display_name") ?: id
                    ConnectedUser(id, displayName)
                },
            )
            // Declined: nothing is persisted, the verifier is dropped, and the state returns to
            // what it was before sign-in, passed through normalizeOutcome.
            if (outcome == ConnectionChoice.Cancel) {
                preferences.setSpotifyCodeVerifier(null)
                pendingAuthUrl = null
                mutableState.value = normalizeOutcome(currentState)
                return
            }

            // Tokens are saved before the state changes, so anyone observing Authenticated finds
            // matching values in preferences.
            preferences.setSpotifyAccessToken(accessToken)
            preferences.setSpotifyRefreshToken(refreshToken)
            KeychainLocalState(preferences).markDirectSignIn(KeychainPlatform.Spotify) // direct-OAuth sign-in supersedes keychain
            preferences.setSpotifyExpiresAt(expiresAtMillis)
            preferences.setSpotifyCodeVerifier(null) // one-time use; clear it
            pendingAuthUrl = null
            // Transition to Authenticated state
            mutableState.value = AuthState.Authenticated(accessToken, refreshToken, expiresAtMillis)

        } catch (e: Exception) {
            // Any failure, including a declined lookup error or a parse error, clears the
            // in-flight URL and reports Error.
            pendingAuthUrl = null
            mutableState.value = AuthState.Error("Failed to exchange code for token: ${e.message}")
        }
    }

    /**
     * Validates the current token and refreshes it if expired. Returns whether the grant is valid,
     * was revoked (reconnect required), or unreachable.
     */
    /** A current access token, refreshed first when it is about to expire; throws when Spotify is not connected. */
    suspend fun getAccessToken(): String {
        // The returned grant status is ignored; the result depends only on whether the state is
        // Authenticated afterwards, so Error or Disconnected throws UnauthorizedException.
        ensureValidToken()
        return (mutableState.value as? AuthState.Authenticated)?.accessToken
            ?: throw UnauthorizedException("Spotify is not connected")
    }

    /**
     * Hands the stored refresh token, whether the state is Authenticated, and refreshToken as the
     * refresh callback to checkStatus, which makes the decision.
     */
    suspend fun ensureValidToken(): OAuthGrantStatus = checkStatus(preferences.getSpotifyRefreshToken(), state.value is AuthState.Authenticated, ::refreshToken)

    suspend fun refreshToken(currentRefreshToken: String): OAuthGrantStatus {
        // Either the passed token or the stored one carrying the keychain marker routes the
        // refresh through the keychain API.
        if (KeychainLocalState.isKeychainToken(currentRefreshToken) ||
            KeychainLocalState.isKeychainToken(preferences.getSpotifyRefreshToken())
        ) {
            return refreshViaKeychain()
        }
        // preferLatest holds while the state is still Authenticated with a future expiry;
        // latestToken and parametersFor let the helper send whichever refresh token it ends up
        // using.
        val outcome =
            com.velnoro.platform.auth.refreshToken(
                client = httpClient,
                mutex = mutex,
                tokenUrl = "https://accounts.spotify.com/api/token",
                refreshToken = currentRefreshToken,
                latestToken = { preferences.getSpotifyRefreshToken() },
                preferLatest = {
                    val current = mutableState.value
                    current is AuthState.Authenticated && current.expiresAt > getCurrentTimeMillis()
                },
                parametersFor = { tokenUsed ->
                    ParametersBuilder().apply {
                        append("grant_type", "refresh_token")
                        append("refresh_token", tokenUsed)
                        append("client_id", clientId)
                    }.build()
                },
            )
        // Nothing was fetched, so the state and preferences stay as they are.
        if (outcome.skippedNetworkCall) return OAuthGrantStatus.Valid

        val result = outcome.result
        // Revoked goes straight to Error; the stored tokens are kept until signOut or
        // clearStoredState.
        if (result.status == OAuthGrantStatus.Revoked) {
            mutableState.value = AuthState.Error("Spotify grant revoked; reconnect required")
            return OAuthGrantStatus.Revoked
        }

        val responseBody = result.body
        if (result.status == OAuthGrantStatus.Valid && responseBody != null) {
            try {
                val jsonElement = Json.parseToJsonElement(responseBody)
                val jsonObject = jsonElement.jsonObject

                val newAccessToken = jsonObject["access_token"]?.jsonPrimitive?.content
                    ?: throw IllegalStateException("Could not extract access token from response: $responseBody")

                // Spotify may or may not return a new refresh token; if not, the existing one remains valid.
                val newRefreshToken = jsonObject["refresh_token"]?.jsonPrimitive?.content
                val expiresIn = jsonObject["expires_in"]?.jsonPrimitive?.int ?: 3600
                val expiresAtMillis = getCurrentTimeMillis() + (expiresIn * 1000L)

                preferences.setSpotifyAccessToken(newAccessToken)
                if (newRefreshToken != null) preferences.setSpotifyRefreshToken(newRefreshToken)
                preferences.setSpotifyExpiresAt(expiresAtMillis)

                mutableState.value = AuthState.Authenticated(
                    accessToken = newAccessToken,
                    refreshToken = newRefreshToken ?: outcome.refreshTokenUsed,
                    expiresAt = expiresAtMillis,
                )
                return OAuthGrantStatus.Valid
            } catch (e: Exception) {
                mutableState.value = AuthState.Error("Failed to refresh token: ${e.message}")
                return OAuthGrantStatus.Unreachable
            }
        } else {
            // Covers a non-Valid, non-Revoked status and a Valid result with no body; the state
            // becomes Error and the helper's status is returned.
            mutableState.value = AuthState.Error("Failed to refresh token")
            return result.status
        }
    }

    /** Refreshes the keychain-managed grant. */
    private suspend fun refreshViaKeychain(): OAuthGrantStatus = GrantStatusRefresher.refreshStatus(
        client = keychain,
        platform = KeychainPlatform.Spotify,
        mutex = mutex,
        nowMs = ::getCurrentTimeMillis,
        access = {
            val token = preferences.getSpotifyAccessToken()?.takeIf { it.isNotBlank() }
            val expiresAtMillis = preferences.getSpotifyExpiresAt()
            if (token != null && expiresAtMillis != null) token to expiresAtMillis else null
        },
        replaceAccess = { token, expiresAtMillis ->
            preferences.setSpotifyAccessToken(token)
            preferences.setSpotifyExpiresAt(expiresAtMillis)
            mutableState.value = AuthState.Authenticated(token, "tangle-keychain", expiresAtMillis)
        },
        clearGrant = { mutableState.value = AuthState.Error("Spotify grant revoked; reconnect required") },
    )

    /** Clears any token (direct or keychain-managed) and drops Spotify auth state. */
    fun signOut() {
        // The keychain record is cleared first, then the direct tokens, the verifier and any
        // in-flight sign-in.
        KeychainLocalState(preferences).clear(KeychainPlatform.Spotify)
        clearStoredState()
    }
}
