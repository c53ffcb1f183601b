/*
 * Holds an album lookup decoded from JSON by kotlinx.serialization, mapping snake_case keys to
 * properties.
 */
package com.velnoro.music.platform

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing id, band or tralbumArtist fails decoding; other absent fields default to null.
 */
@Serializable
data class AlbumDetailsResponse(
    val id: Long,
    val title: String? = null,
    @SerialName("bandcamp_url")
    val bandcampUrl: String? = null,
    val band: Band,
    @SerialName("tralbum_artist")
    val tralbumArtist: String,
    val tracks: List<Track>? = null,
    @SerialName("art_id")
    val artId: Long? = null,
    @SerialName("is_preorder")
    val isPreorder: Boolean? = null,
    @SerialName("album_id")
    val albumId: Long? = null,
)
