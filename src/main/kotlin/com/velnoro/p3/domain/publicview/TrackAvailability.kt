package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/**
 * Where the referenced track is available from.
 *
 * @property platform Platform code.
 * @property idAtSource Identifier on that platform.
 * @property url Direct link, if any.
 * @property embeddable Whether the platform permits an inline embed.
 * @property streamingUrl Streaming URL, if available.
 */
@Serializable
data class TrackAvailability(
    val platform: String,
    val idAtSource: String,
    val url: String? = null,
    val embeddable: Boolean = false,
    val streamingUrl: String? = null,
)
