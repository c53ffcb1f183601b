/*
 * Holds one page of playlist items decoded by kotlinx.serialization, with optional paging details.
 */
package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

/**
 * The defaults let nextPageToken and pageInfo be missing from the input; items must be present.
 */
@Serializable
data class YouTubePlaylistItemsResponse(
    val items: List<YouTubePlaylistItem>,
    val nextPageToken: String? = null,
    val pageInfo: YouTubePageInfo? = null,
)
