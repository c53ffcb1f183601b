package com.velnoro.importer.platform.spotifycsv

/**
 * Outcome counters from applying a replace-library Spotify CSV import.
 */
data class LibraryReplacement(
    val deletedTracks: Int = 0,
    val detachedTracks: Int = 0,
    val deletedLists: Int = 0,
)
