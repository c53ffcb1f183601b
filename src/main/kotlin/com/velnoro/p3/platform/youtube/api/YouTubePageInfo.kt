package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

/**
 * YouTube page info.
 */
@Serializable
data class YouTubePageInfo(
    val totalResults: Int,
    val resultsPerPage: Int
)
