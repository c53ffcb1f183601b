/*
 * Bundles a track source, a playback mechanism and a string handle.
 */
package com.velnoro.streaming.domain.playback

import com.velnoro.djlibrary.domain.core.TrackSource

data class PlaybackCandidate(
    val trackSource: TrackSource,
    val mechanism: PlaybackMechanism,
    val handle: String,
)
