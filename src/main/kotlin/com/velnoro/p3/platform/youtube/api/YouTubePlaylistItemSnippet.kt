package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

/**
 * Snippet of a playlist item: when it was added and its position in the playlist.
 */
@Serializable
data class YouTubePlaylistItemSnippet(
    val publishedAt: String? = null,
    val title: String? = null,
    val position: Int? = null,
)
