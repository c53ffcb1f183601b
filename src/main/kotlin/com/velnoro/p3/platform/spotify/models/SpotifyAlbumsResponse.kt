/*
 * Response body whose albums key holds a list of SpotifyApiAlbum entries.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifyAlbumsResponse(
    val albums: List<SpotifyApiAlbum>,
)
