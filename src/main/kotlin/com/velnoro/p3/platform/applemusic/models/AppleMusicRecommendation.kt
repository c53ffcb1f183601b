/*
 * A serializable record with a required id and type and an optional title.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

/**
 * Decoding fails without id or type; a missing title becomes null.
 */
@Serializable
data class AppleMusicRecommendation(
    val id: String,
    val type: String,
    val title: String? = null
) {

}
