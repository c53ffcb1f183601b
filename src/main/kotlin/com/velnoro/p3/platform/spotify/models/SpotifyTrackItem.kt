/*
 * Pairs a track decoded by SpotifyTrackSerializer with an optional added_at timestamp parsed as an
 * Instant.
 */
package com.velnoro.p3.platform.spotify.models

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class SpotifyTrackItem(
    @Serializable(with = SpotifyTrackSerializer::class)
    val track: SpotifyTrack,
    val added_at: Instant? = null,
)
