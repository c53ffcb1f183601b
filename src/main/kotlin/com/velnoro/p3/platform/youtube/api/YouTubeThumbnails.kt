package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

/**
 * The thumbnail sizes YouTube returns; any of them may be absent.
 */
@Serializable
data class YouTubeThumbnails(
    val default: YouTubeThumbnail? = null,
    val medium: YouTubeThumbnail? = null,
    val high: YouTubeThumbnail? = null,
    val standard: YouTubeThumbnail? = null,
    val maxres: YouTubeThumbnail? = null,
) {
    /** URL of the largest thumbnail present, or null when there is none. */
    val bestUrl: String?
        get() = (maxres ?: standard ?: high ?: medium ?: default)?.url
}
