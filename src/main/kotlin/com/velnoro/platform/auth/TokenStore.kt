package com.velnoro.platform.auth

object TokenStore {
    private val platformTokens = mutableMapOf<OAuthPlatform, String>()

    fun storeToken(platform: OAuthPlatform, token: String) {
        val trimmed = token.trim()
        // Blank input is ignored, so the stored token stays in place.
        if (trimmed.isEmpty()) return
        AuthSync.runSynchronized { platformTokens[platform] = trimmed }
    }

    /** The token last stored for [platform], or null when none was stored. */
    fun token(platform: OAuthPlatform): String? = AuthSync.runSynchronized { platformTokens[platform] }
}
