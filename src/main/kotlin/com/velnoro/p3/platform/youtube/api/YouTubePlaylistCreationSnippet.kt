package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

/** Snippet of a created or updated playlist. */
@Serializable
data class YouTubePlaylistCreationSnippet(
    val title: String? = null,
    val description: String? = null,
    val publishedAt: String? = null,
)
