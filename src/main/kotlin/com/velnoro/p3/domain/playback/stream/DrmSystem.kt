package com.velnoro.p3.domain.playback.stream

/** DRM system that licenses an adaptive stream. */
enum class DrmSystem {
    Widevine,
    FairPlay,
}
