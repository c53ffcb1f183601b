package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

/** Topic ids of a video, e.g. "/m/04rlf" for music. */
@Serializable
data class YouTubeTopicDetails(
    val topicIds: List<String>? = null,
)
