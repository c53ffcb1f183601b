/*
 * Decodes content details holding an item count, a required JSON integer with no default.
 */
package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

@Serializable
data class YouTubeContentDetails(
    val itemCount: Int,
)
