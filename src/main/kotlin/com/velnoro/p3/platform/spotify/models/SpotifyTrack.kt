/*
 * Declares the fields shared by every track variant; the type is decoded and encoded through
 * SpotifyTrackSerializer, not the default sealed-class handling.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

@Serializable(with = SpotifyTrackSerializer::class)
sealed interface SpotifyTrack {
    val id: String
    val name: String
    val artists: List<SpotifyArtist>
    val album: SpotifyAlbum
    val duration_ms: Int
    val uri: String
    val is_local: Boolean
}
