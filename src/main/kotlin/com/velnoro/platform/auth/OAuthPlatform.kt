package com.velnoro.platform.auth

/** A platform that signs in through an OAuth flow (or the Tangle account itself). */
enum class OAuthPlatform {
    YouTube,
    Spotify,
    Tidal,
    AppleMusic,
    Bandcamp,
    SoundCloud,
    Discogs,
    Rekordbox,
    Tangle,
    Funkwhale,
}
