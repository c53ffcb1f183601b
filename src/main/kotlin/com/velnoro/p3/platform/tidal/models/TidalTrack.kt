/*
 * Holds one track's metadata as a serializable data class, where only id and title are required
 * and the other fields default to null or an empty artist list.
 */
package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable

/**
 * When decoding, the generated serializer fills in any property missing from the input with its
 * default value, rather than failing.
 */
@Serializable
data class TidalTrack(
    val id: String,
    val title: String,
    val duration: Int? = null,
    val artists: List<TidalArtist> = emptyList(),
    val album: TidalAlbum? = null,
    val isrc: String? = null,
    val audioQuality: String? = null,
    // Audio features; may be null
    val bpm: Float? = null,
    val key: String? = null,
    val streamable: Boolean? = null
)
