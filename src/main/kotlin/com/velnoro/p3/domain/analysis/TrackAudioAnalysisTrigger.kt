package com.velnoro.p3.domain.analysis

/** What started an audio analysis: playback of the track, a sync (once or automatic), or the user. */
enum class TrackAudioAnalysisTrigger {
    PLAYBACK,
    POST_SYNC_ONCE,
    POST_SYNC_AUTO,
    MANUAL,
}
