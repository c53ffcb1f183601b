/*
 * Serializable search-result snippet; each field defaults to null, so missing keys still decode.
 */
package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

@Serializable
data class YouTubeSearchSnippet(
    val title: String? = null,
    val channelTitle: String? = null,
    val description: String? = null,
    val thumbnails: YouTubeThumbnails? = null,
)
