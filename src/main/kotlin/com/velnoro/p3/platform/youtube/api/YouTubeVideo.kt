/*
 * Holds one decoded video record, extra playlist fields set after decoding, and a music flag
 * derived from its category or topic ids.
 */
package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Represents a YouTube video item.
 */
@Serializable
data class YouTubeVideo(
    val id: String,
    val snippet: YouTubeVideoSnippet,
    val topicDetails: YouTubeTopicDetails? = null,
    val contentDetails: YouTubeVideoContentDetails? = null
) {

    /**
     * Body properties are skipped by serialization and left out of data-class equals and copy.
     */
    @Transient
    var playlistItemId: String? = null

    @Transient
    var addedAt: String? = null

    @Transient
    var position: Int? = null

    val isMusic: Boolean
        get() {
            if (snippet.categoryId == "10") return true
            // A null topicDetails or topicIds gives false.
            return topicDetails?.topicIds?.contains("/m/04rlf") == true
        }
}
