/*
 * Wraps a search result's video id, and decoding fails if the id is absent.
 */
package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

@Serializable
data class YouTubeSearchResultId(
    val videoId: String,
)
