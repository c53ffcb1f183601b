package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

/**
 * Snippet of a YouTube video.
 */
@Serializable
data class YouTubeVideoSnippet(
    val title: String,
    val channelTitle: String = "",
    val description: String? = null,
    val categoryId: String? = null,
    val publishedAt: String? = null,
    val thumbnails: YouTubeThumbnails? = null,
)
