/*
 * Holds one search result; the id is required, while a missing snippet decodes as null.
 */
package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

@Serializable
data class YouTubeSearchResult(
    val id: YouTubeSearchResultId,
    val snippet: YouTubeSearchSnippet? = null,
)
