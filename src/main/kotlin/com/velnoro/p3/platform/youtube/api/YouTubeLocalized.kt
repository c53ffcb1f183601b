package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

/**
 * YouTube localization.
 */
@Serializable
data class YouTubeLocalized(
    val title: String,
    val description: String
)
