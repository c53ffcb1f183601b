package com.velnoro.app.domain.onboarding

/** The sources the onboarding flow offers, in the order it lists them. */
enum class SourceId {
    Spotify,
    YouTube,
    SoundCloud,
    Rekordbox,
    Bandcamp,
    Discogs,
    File,
    Tidal,
    AppleMusic,
    SpotifyCsv,
    ITunes,
    MusicServer,
}
