/*
 * Wraps a list of simple tracks, decoding a missing items field as empty.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifyTracks(
    val items: List<SpotifySimpleTrack> = emptyList()
)
