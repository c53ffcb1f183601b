/*
 * Decodes one page of playlists; a missing nextPageToken becomes null.
 */
package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

@Serializable
data class YouTubePlaylistsResponse(
    val items: List<YouTubePlaylist>,
    val nextPageToken: String? = null,
)
