/*
 * Requires videoId when decoded; an absent videoPublishedAt string defaults to null.
 */
package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

@Serializable
data class YouTubePlaylistItemContentDetails(
    val videoId: String,
    val videoPublishedAt: String? = null,
) {
    companion object
}
