package com.velnoro.importer.platform.spotifycsv

/**
 * Thrown when a Spotify CSV cannot be processed.
 */
class SpotifyCsvException(
    message: String,
) : RuntimeException(message)
