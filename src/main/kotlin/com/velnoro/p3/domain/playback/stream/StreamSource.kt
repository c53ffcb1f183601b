package com.velnoro.p3.domain.playback.stream

/**
 * A resolved, ready-to-play stream. The [isPreview] flag lets callers treat
 * a preview differently from a full track.
 */
sealed interface StreamSource {
    /** True when this is a short preview, not the full track. */
    val isPreview: Boolean

    /** Single progressive file. */
    data class Progressive(
        val url: String,
        override val isPreview: Boolean,
    ) : StreamSource

    /** Adaptive stream (DASH / HLS) with optional DRM. */
    data class Adaptive(
        val manifestUrl: String,
        val format: AdaptiveFormat,
        val drm: StreamDrm?,
        override val isPreview: Boolean,
    ) : StreamSource
}
