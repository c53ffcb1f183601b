package com.velnoro.music.platform

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * BandcampSearchHit
 * Represents a single result hit from a Bandcamp search.
 */
@Serializable
data class BandcampSearchHit(
    val type: String,
    val id: Long,
    @SerialName("art_id")
    val artId: Long,
    @SerialName("img_id")
    val imgId: Long? = null,
    val name: String,
    @SerialName("band_id")
    val bandId: Long,
    @SerialName("band_name")
    val bandName: String,
    val img: String,
    val url: String
)
