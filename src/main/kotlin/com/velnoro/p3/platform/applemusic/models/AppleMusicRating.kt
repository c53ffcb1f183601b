package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

/**
 * Rating of an Apple Music resource
 */
@Serializable
data class AppleMusicRating(
    val resourceType: String,
    val resourceId: String,
    val value: Int
)
