package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

/** Response of `videos.getRating`. */
@Serializable
data class YouTubeVideoRatingResponse(
    val items: List<YouTubeVideoRating> = emptyList(),
)

/** The user's rating of one video: "like", "dislike" or "none". */
@Serializable
data class YouTubeVideoRating(
    val videoId: String,
    val rating: String,
)
