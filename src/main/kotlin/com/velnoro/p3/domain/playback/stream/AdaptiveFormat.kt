package com.velnoro.p3.domain.playback.stream

/** Adaptive streaming protocol of a manifest. */
enum class AdaptiveFormat {
    Dash,
    Hls,
}
