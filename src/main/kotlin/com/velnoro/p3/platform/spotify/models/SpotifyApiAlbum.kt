/*
 * Models an album decoded from Spotify Web API JSON with kotlinx.serialization, using snake_case
 * property names that match the JSON keys and exposing id, name and images through SpotifyAlbum.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from the JSON; each artist is decoded with
 * SpotifyArtistSerializer.
 */
@Serializable
data class SpotifyApiAlbum(
    override val id: String,
    override val name: String?,
    val album_type: String,
    val total_tracks: Int,
    val available_markets: List<String> = emptyList(),
    val external_urls: ExternalUrls,
    val href: String,
    override val images: List<SpotifyImage> = emptyList(),
    val release_date: String,
    val release_date_precision: String,
    val label: String? = null,
    val restrictions: Restrictions? = null,
    val type: String,
    val uri: String,
    val artists: List<@Serializable(with = SpotifyArtistSerializer::class) SpotifyArtist>,
    val tracks: SpotifyTracks = SpotifyTracks(emptyList())
) : SpotifyAlbum {

}
