/*
 * Serializable reply to a playlist-item insert: id is required, and snippet defaults to null when
 * absent.
 */
package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

@Serializable
data class YouTubePlaylistItemInsertResponse(
    val id: String,
    val snippet: YouTubePlaylistItemInsertSnippet? = null,
)
