/*
 * Decodes one playlist entry; decoding fails without contentDetails, while an absent snippet
 * becomes null.
 */
package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

@Serializable
data class YouTubePlaylistItem(
    val id: String,
    val snippet: YouTubePlaylistItemSnippet? = null,
    val contentDetails: YouTubePlaylistItemContentDetails,
) {
    companion object
}
