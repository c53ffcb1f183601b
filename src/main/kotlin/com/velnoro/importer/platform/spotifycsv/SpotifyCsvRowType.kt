package com.velnoro.importer.platform.spotifycsv

/** The `Type` column of a Spotify CSV row: tracks come from favorites or playlists; albums and artists are skipped. */
enum class SpotifyCsvRowType {
    Favorite,
    Playlist,
    Album,
    Artist,
    Unknown;

    companion object {
        /** Matches the trimmed cell against the constant names, ignoring case; anything else is [Unknown]. */
        fun classify(value: String): SpotifyCsvRowType {
            val trimmed = value.trim()
            return entries.firstOrNull { it != Unknown && it.name.equals(trimmed, ignoreCase = true) } ?: Unknown
        }
    }
}
