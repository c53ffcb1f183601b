package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

/** Response of `videos.list`. */
@Serializable
data class YouTubeVideosResponse(
    val items: List<YouTubeVideo> = emptyList(),
)
