package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

/** Privacy status of a YouTube playlist ("private", "public", "unlisted"). */
@Serializable
data class YouTubePlaylistStatus(
    val privacyStatus: String? = null,
)
