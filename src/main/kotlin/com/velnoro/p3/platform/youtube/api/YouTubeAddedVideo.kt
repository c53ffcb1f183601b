/*
 * Immutable value pairing a video ID with nullable playlistItemId and addedAt.
 */
package com.velnoro.p3.platform.youtube.api

data class YouTubeAddedVideo(
    val videoId: String,
    val playlistItemId: String?,
    val addedAt: String?
)
