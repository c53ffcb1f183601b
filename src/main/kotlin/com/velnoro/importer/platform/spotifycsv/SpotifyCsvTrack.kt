/*
 * Holds one imported track's source id, title, artist, album and optional ISRC.
 */
package com.velnoro.importer.platform.spotifycsv

data class SpotifyCsvTrack(
    val idAtSource: String,
    val title: String,
    val artist: String,
    val album: String,
    val isrc: String?,
)
