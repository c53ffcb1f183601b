package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A YouTube playlist with its snippet, status and content details.
 */
@Serializable
data class YouTubePlaylist(
    val id: String,
    val snippet: YouTubePlaylistSnippet,
    val status: YouTubePlaylistStatus,
    val contentDetails: YouTubeContentDetails
) {
    // Taken from the snippet's publish date; not serialized.
    @Transient
    val addedAt: String = snippet.publishedAt
}
