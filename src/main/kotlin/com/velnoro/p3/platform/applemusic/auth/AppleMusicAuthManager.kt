package com.velnoro.p3.platform.applemusic.auth

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.music.platform.AuthState
import com.velnoro.platform.auth.OAuthPlatform
import com.velnoro.platform.spotify.api.AuthApiUtils.cancelPendingAuth
import com.velnoro.platform.spotify.api.AuthApiUtils.logMessage
import com.velnoro.platform.spotify.api.AuthApiUtils.runAuthentication
import com.velnoro.platform.spotify.api.AuthApiUtils.startVideoServer
import com.velnoro.platform.spotify.api.RedirectUris.buildRedirectUri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import velmevia.shared.BuildConfig

/**
 * Holds the Apple Music developer token and the Music User Token.
 *
 * Sign-in serves the MusicKit page of [buildHtml] on a local server; the page sends the user token
 * (or an error code) to the OAuth callback server.
 */
class AppleMusicAuthManager(
    private val preferences: PreferencesRepository,
) {
    private val callbackPort = 8888
    private val redirectUri = buildRedirectUri(OAuthPlatform.AppleMusic, callbackPort)
    private val developerToken: String = BuildConfig.APPLE_MUSIC_DEVELOPER_TOKEN

    /** Set once Apple rejected the developer token; it is not sent again in this run. */
    @Volatile private var developerTokenRejected = false
    @Volatile private var userToken: String? = null

    private val _authState = MutableStateFlow<AuthState>(AuthState.Disconnected)
    val authState: StateFlow<AuthState> = _authState

    private val logger: Logger2 get() = Logger2.getInstance()

    init {
        loadStoredToken()
    }

    /** Reloads the Music User Token from the preferences. */
    fun loadStoredToken() {
        // While a sign-in is open, stored values must not overwrite SignedOut.
        if (_authState.value is AuthState.SignedOut) return
        val stored = preferences.getAppleMusicUserToken()?.takeIf { it.isNotBlank() }
            ?: BuildConfig.APPLE_MUSIC_MUSIC_USER_TOKEN.takeIf { it.isNotBlank() }
        userToken = stored
        _authState.value = if (stored == null) {
            AuthState.Disconnected
        } else {
            AuthState.Authenticated(stored, null, Long.MAX_VALUE)
        }
    }

    fun hasDeveloperToken(): Boolean = !developerTokenRejected && developerToken.isNotBlank()

    /** The developer token, or "" when there is none or Apple rejected it. */
    fun resolveDeveloperToken(): String = if (hasDeveloperToken()) developerToken else ""

    fun invalidateDeveloperToken(reason: String) {
        developerTokenRejected = true
        logger.warn("AppleMusicAuthManager") { reason }
    }

    fun currentUserToken(): String? = userToken

    fun clearUserToken() {
        cancelPendingAuth(callbackPort)
        userToken = null
        preferences.setAppleMusicUserToken(null)
        _authState.value = AuthState.Disconnected
    }

    /** Starts sign-in: the native authorizer when there is one, else the MusicKit web page. */
    suspend fun beginAuthFlow() {
        val token = resolveDeveloperToken()
        if (token.isBlank()) {
            _authState.value = AuthState.Error("Apple Music developer token is not set")
            return
        }
        if (isEnabled) {
            when (val result = authorize(token)) {
                is AuthResult.Granted -> return storeUserToken(result.musicUserToken)
                AuthResult.Denied -> {
                    _authState.value = AuthState.Error("Apple Music access was denied", permissionDenied = true)
                    return
                }
                AuthResult.Unavailable -> Unit
            }
        }
        val pageUrl = startVideoServer(buildHtml(token, redirectUri))
        if (pageUrl.isEmpty()) {
            _authState.value = AuthState.Error("Failed to start the Apple Music sign-in page")
            return
        }
        _authState.value = AuthState.SignedOut
        logMessage(pageUrl)
        runAuthentication(
            callbackPort,
            OAuthPlatform.AppleMusic,
            ::storeUserToken,
        ) { err ->
            _authState.value = AuthState.Error("Authentication error: $err")
        }
    }

    private fun storeUserToken(musicUserToken: String) {
        userToken = musicUserToken
        preferences.setAppleMusicUserToken(musicUserToken)
        _authState.value = AuthState.Authenticated(musicUserToken, null, Long.MAX_VALUE)
    }
}
