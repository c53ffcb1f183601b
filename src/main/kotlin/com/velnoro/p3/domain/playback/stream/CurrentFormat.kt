package com.velnoro.p3.domain.playback.stream

/**
 * Process-wide preferred adaptive-stream [AdaptiveFormat]; null when none is
 * configured.
 */
object CurrentFormat {
    /**
     * This is fixed at null, so it never reports a configured format.
     */
    val format: AdaptiveFormat? = null
}
