package com.velnoro.music.platform

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Streaming URL wrapper.
 *
 * Holds the optional `mp3-128` stream address.
 */
@Serializable
data class StreamingUrl(
    @SerialName("mp3-128")
    val mp3128: String? = null
)
