/*
 * Maps each SourceId to what the onboarding screens need: a SourceType where one exists, a
 * device-support level derived from that type, a display name and a one-line description.
 * getDeviceSupport builds on toSourceType, so only sources that map to a SourceType can report
 * anything other than Supported; Spotify, for example, maps to null and falls back to Supported.
 */
package com.velnoro.app.domain.onboarding

import com.velnoro.djlibrary.domain.core.SourceDeviceSupport
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.deviceSupport

/**
 * Converts a [SourceId] to its corresponding [SourceType], or null if there is none.
 */
fun SourceId.toSourceType(): SourceType? = when (this) {
    // Only Rekordbox and ITunes have a SourceType; every other case reaches the else branch and
    // yields null.
    SourceId.Rekordbox -> SourceType.Rekordbox
    SourceId.ITunes -> SourceType.ITunes
    else -> null
}

/**
 * Returns the device support level for this source.
 * Sources without a [SourceType] are treated as supported.
 */
fun SourceId.getDeviceSupport(): SourceDeviceSupport =
    toSourceType()?.deviceSupport() ?: SourceDeviceSupport.Supported

/**
 * With no else branch, this when must cover every SourceId, so a new SourceId case stops compiling
 * until it gets a name here and in getDescription.
 */
fun SourceId.getDisplayName(): String = when (this) {
    SourceId.Spotify -> "Spotify"
    SourceId.YouTube -> "YouTube Music"
    SourceId.SoundCloud -> "SoundCloud"
    SourceId.Rekordbox -> "Rekordbox"
    SourceId.Bandcamp -> "Bandcamp"
    SourceId.Discogs -> "Discogs"
    SourceId.File -> "Files"
    SourceId.Tidal -> "Tidal"
    SourceId.AppleMusic -> "Apple Music"
    SourceId.SpotifyCsv -> "Spotify(csv)"
    SourceId.ITunes -> "iTunes"
    SourceId.MusicServer -> "Music server"
}

fun SourceId.getDescription(): String = when (this) {
    SourceId.Spotify -> "Sync songs, favourites, and playlists."
    SourceId.YouTube -> "Sync playlists and liked songs."
    SourceId.SoundCloud -> "Sync playlists and liked songs."
    SourceId.Rekordbox -> "Sync playlists, tags, ratings and tracks."
    SourceId.Bandcamp -> "Import purchases and wishlist."
    SourceId.Discogs -> "Sync your Discogs collection and wantlist."
    SourceId.File -> "Import tracks from any storage device."
    SourceId.Tidal -> "Sync playlists and favorites."
    SourceId.AppleMusic -> "Sync library songs and playlists."
    SourceId.SpotifyCsv -> "Import playlists and liked songs from a TuneMyMusic Spotify CSV export."
    SourceId.ITunes -> "Import your local Music / iTunes library."
    SourceId.MusicServer -> "Add your music from Funkwhale, Navidrome and others."
}
