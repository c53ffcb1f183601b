/*
 * Serializable model of a local-file track, encoding artists and album through custom serializers,
 * with is_local defaulting to true.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifyLocalTrack(
    override val name: String,
    override val artists: List<@Serializable(with = SpotifyArtistSerializer::class) SpotifyArtist>,
    @Serializable(with = SpotifyAlbumSerializer::class) override val album: SpotifyAlbum,
    override val duration_ms: Int,
    override val uri: String,
    override val is_local: Boolean = true,
) : SpotifyTrack {
    /**
     * A getter with no backing field, so id is not serialized.
     */
    override val id: String get() = uri // The URI serves as the id

    companion object;
}
