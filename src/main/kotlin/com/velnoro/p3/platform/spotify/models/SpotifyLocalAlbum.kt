package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

/**
 * Albums with equal names share an id; a null name yields "local".
 */
@Serializable
data class SpotifyLocalAlbum(
    override val name: String?,
    override val images: List<SpotifyImage> = emptyList(),
) : SpotifyAlbum {
    // Local albums have no platform id, so the name stands in for it
    override val id: String
        get() = name ?: "local"
}
