/*
 * Decodes a track JSON object with kotlinx.serialization into a SpotifyTrack, using custom
 * serializers for its artists and album.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

/**
 * Property names match the snake_case JSON keys directly. Missing keys fall back to empty list,
 * null or 0 where a default exists; any other missing key makes decoding fail.
 */
@Serializable
data class SpotifyApiTrack(
    override val id: String,
    override val name: String,
    override val artists: List<@Serializable(SpotifyArtistSerializer::class) SpotifyArtist>,
    @Serializable(SpotifyAlbumSerializer::class) override val album: SpotifyAlbum,
    override val duration_ms: Int,
    override val uri: String,
    override val is_local: Boolean,
    val available_markets: List<String> = emptyList(),
    val disc_number: Int,
    val explicit: Boolean,
    val external_ids: ExternalIds? = null,
    val external_urls: ExternalUrls,
    val href: String,
    val is_playable: Boolean? = null,
    val linked_from: LinkedFrom? = null,
    val restrictions: Restrictions? = null,
    val popularity: Int = 0,
    val preview_url: String? = null,
    val track_number: Int,
    val type: String,
) : SpotifyTrack
