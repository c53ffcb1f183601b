package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

/**
 * Response structure when creating a new YouTube playlist.
 */
@Serializable
data class YouTubePlaylistCreationResponse(
    val kind: String?,
    val etag: String?,
    val id: String,
    val snippet: YouTubePlaylistCreationSnippet?,
    val status: YouTubePlaylistCreationStatus?
)
