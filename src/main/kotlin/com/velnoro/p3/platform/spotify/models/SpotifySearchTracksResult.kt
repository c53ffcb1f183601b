/*
 * Holds a required list of tracks, each element serialized through SpotifyTrackSerializer.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifySearchTracksResult(
    val items: List<@Serializable(with = SpotifyTrackSerializer::class) SpotifyTrack>,
)
{
    companion object {

    }
}
