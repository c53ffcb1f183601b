/*
 * Sealed album contract whose decoding goes through SpotifyAlbumSerializer; only name may be null.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

@Serializable(with = SpotifyAlbumSerializer::class)
sealed interface SpotifyAlbum {
    val id: String
    val name: String?
    val images: List<SpotifyImage>
}
