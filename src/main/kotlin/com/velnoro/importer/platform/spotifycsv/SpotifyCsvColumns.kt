package com.velnoro.importer.platform.spotifycsv

/** Column indexes of the required Spotify CSV headers. */
data class SpotifyCsvColumns(
    val trackName: Int,
    val artistName: Int,
    val album: Int,
    val playlistName: Int,
    val type: Int,
    val isrc: Int,
    val spotifyId: Int,
) {
    /** The highest index a row must reach for every column lookup to succeed. */
    val maxIndex: Int get() = maxOf(trackName, artistName, album, playlistName, type, isrc, spotifyId)
}
