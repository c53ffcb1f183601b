/*
 * Pairs a found platform track with a score that may be null.
 */
package com.velnoro.platform.search

data class PlatformTrackCandidate(
    val track: FoundPlatformTrack,
    val score: Double?
)
