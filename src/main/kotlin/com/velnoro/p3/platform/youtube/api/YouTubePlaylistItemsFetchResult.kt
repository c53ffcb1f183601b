/*
 * Fetched playlist videos, plus a truncation flag and an optional reported total.
 */
package com.velnoro.p3.platform.youtube.api

data class YouTubePlaylistItemsFetchResult(
    val videos: List<YouTubeVideo>,
    val wasTruncated: Boolean,
    val reportedTotal: Int?,
)
