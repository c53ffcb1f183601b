package com.velnoro.platform.search.permalink

/** Minimal metadata extracted from a Spotify page. */
data class SpotifyOpenGraphMetadata(
    val title: String?,
    val artist: String?,
)
