/*
 * Sealed artist type; serialization goes through SpotifyArtistSerializer, and implementations
 * supply a nullable name.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

@Serializable(with = SpotifyArtistSerializer::class)
sealed interface SpotifyArtist {
    val name: String?
}
