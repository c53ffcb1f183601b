/*
 * Builds a platform's OAuth redirect URI: a configured placeholder wins, then mobile builds get an
 * app-scheme URI and desktop builds get a loopback callback on the given port.
 */
package com.velnoro.platform.spotify.api

import com.velnoro.app.createPlatformInfo
import com.velnoro.platform.auth.OAuthPlatform
import com.velnoro.platform.spotify.api.AuthApiUtils.appName
import com.velnoro.platform.spotify.api.AuthApiUtils.placeholderToken

/** The OAuth redirect URI of each platform. */
object RedirectUris {
    fun buildRedirectUri(platform: OAuthPlatform, port: Int): String {
        val placeholder = placeholderToken()
        // A placeholder is returned with a trailing slash added if missing, and the port is
        // ignored.
        if (placeholder != null) return if (placeholder.endsWith("/")) placeholder else "$placeholder/"

        val platformName = createPlatformInfo().platformName.lowercase()
        // Matches on prefixes of the lowercased name, so case does not matter.
        val isMobile = platformName.startsWith("android") || platformName.startsWith("ios")
        return if (isMobile) {
            val appName = appName()
            "$appName://oauth/${schemeFor(platform)}"
        } else {
            when (platform) {
                OAuthPlatform.Spotify,
                OAuthPlatform.Tidal,
                OAuthPlatform.AppleMusic -> "http://127.0.0.1:$port/callback"
                else -> "http://localhost:$port/callback"
            }
        }
    }

    /**
     * Has no else branch, so every OAuthPlatform entry needs a case here.
     */
    fun schemeFor(platform: OAuthPlatform): String {
        return when (platform) {
            OAuthPlatform.Spotify -> "spotify"
            OAuthPlatform.Tidal -> "tidal"
            OAuthPlatform.AppleMusic -> "applemusic"
            OAuthPlatform.YouTube -> "youtube"
            OAuthPlatform.Bandcamp -> "bandcamp"
            OAuthPlatform.SoundCloud -> "soundcloud"
            OAuthPlatform.Discogs -> "discogs"
            OAuthPlatform.Rekordbox -> "rekordbox"
            OAuthPlatform.Tangle -> "tangle"
            OAuthPlatform.Funkwhale -> "funkwhale"
        }
    }
}
