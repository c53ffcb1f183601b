package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

/** Status of a created or updated playlist. */
@Serializable
data class YouTubePlaylistCreationStatus(
    val privacyStatus: String? = null,
)
