package com.velnoro.platform.search.permalink

/** Metadata for a Deezer track permalink. */
data class DeezerTrack(
    val title: String,
    val artists: List<String>,
    val album: String?,
    val artworkUrl: String?,
    val isrc: String?,
)
