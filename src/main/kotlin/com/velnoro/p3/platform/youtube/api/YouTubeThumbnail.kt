/*
 * Thumbnail record whose three fields lack defaults, so decoding requires each one.
 */
package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

@Serializable
data class YouTubeThumbnail(
    val url: String,
    val width: Int,
    val height: Int,
)
