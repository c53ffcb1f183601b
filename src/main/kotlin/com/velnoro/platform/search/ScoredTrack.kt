package com.velnoro.platform.search

/** A found track and its score against the original track; null when there was nothing to score against. */
data class ScoredTrack(
    val track: FoundPlatformTrack,
    val score: Double?,
)
