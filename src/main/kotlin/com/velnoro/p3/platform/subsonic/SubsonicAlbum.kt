/*
 * Holds one album as decoded by kotlinx.serialization, with every identifier field passed through
 * SubsonicIdSerializer.
 */
package com.velnoro.p3.platform.subsonic

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so it is the one required key; other absent keys decode as null or an
 * empty song list.
 */
@Serializable
data class SubsonicAlbum(
    @Serializable(with = SubsonicIdSerializer::class)
    val id: String,
    val name: String? = null,
    val artist: String? = null,
    @Serializable(with = SubsonicIdSerializer::class)
    val artistId: String? = null,
    @Serializable(with = SubsonicIdSerializer::class)
    val coverArt: String? = null,
    val songCount: Int? = null,
    val created: String? = null,
    val year: Int? = null,
    val song: List<SubsonicSong> = emptyList(),
)
