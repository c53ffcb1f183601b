package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

/**
 * Snippet of a YouTube playlist; title and publishedAt are required.
 */
@Serializable
data class YouTubePlaylistSnippet(
    val publishedAt: String,
    val channelId: String = "",
    val title: String,
    val description: String = "",
    val thumbnails: YouTubeThumbnails = YouTubeThumbnails(),
    val channelTitle: String = "",
)
