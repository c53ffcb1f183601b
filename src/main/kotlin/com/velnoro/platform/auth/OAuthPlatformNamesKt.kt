/*
 * Maps each platform to its human-readable name; the when has no else branch, so each new platform
 * needs its own entry.
 */
package com.velnoro.platform.auth

fun displayName(platform: OAuthPlatform): String = when (platform) {
    OAuthPlatform.YouTube -> "YouTube Music"
    OAuthPlatform.Spotify -> "Spotify"
    OAuthPlatform.Tidal -> "Tidal"
    OAuthPlatform.AppleMusic -> "Apple Music"
    OAuthPlatform.Bandcamp -> "Bandcamp"
    OAuthPlatform.SoundCloud -> "SoundCloud"
    OAuthPlatform.Discogs -> "Discogs"
    OAuthPlatform.Rekordbox -> "Rekordbox"
    OAuthPlatform.Tangle -> "Tangle"
    OAuthPlatform.Funkwhale -> "Funkwhale"
}
