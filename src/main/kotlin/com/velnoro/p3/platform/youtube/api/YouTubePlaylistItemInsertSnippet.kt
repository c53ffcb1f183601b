/*
 * Snippet nested in YouTubePlaylistItemInsertResponse; publishedAt defaults to null when the field
 * is missing.
 */
package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

@Serializable
data class YouTubePlaylistItemInsertSnippet(
    val publishedAt: String? = null,
)
