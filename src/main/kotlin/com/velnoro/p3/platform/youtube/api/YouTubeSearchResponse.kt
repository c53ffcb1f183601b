/*
 * Decodes search results from a JSON object holding an items list.
 */
package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

@Serializable
data class YouTubeSearchResponse(
    val items: List<YouTubeSearchResult>,
)
