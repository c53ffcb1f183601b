package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

/** Content details of a video; duration is ISO 8601, e.g. "PT3M21S". */
@Serializable
data class YouTubeVideoContentDetails(
    val duration: String? = null,
)
