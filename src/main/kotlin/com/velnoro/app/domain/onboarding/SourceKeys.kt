/*
 * Maps each SourceId to a fixed lowercase string key, kept apart from the display text in
 * getDisplayName.
 */
package com.velnoro.app.domain.onboarding

/** String key for this source. */
fun SourceId.asKey(): String = when (this) {
    SourceId.Spotify -> "spotify"
    SourceId.YouTube -> "youtube"
    SourceId.SoundCloud -> "soundcloud"
    SourceId.Rekordbox -> "rekordbox"
    SourceId.Bandcamp -> "bandcamp"
    SourceId.Discogs -> "discogs"
    SourceId.File -> "file"
    SourceId.Tidal -> "tidal"
    SourceId.AppleMusic -> "applemusic"
    SourceId.SpotifyCsv -> "spotify_csv"
    SourceId.ITunes -> "itunes"
    // This key is not derived from the display name: MusicServer maps to opensubsonic.
    SourceId.MusicServer -> "opensubsonic"
}
