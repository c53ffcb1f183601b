package com.velnoro.music.platform

/** A matched Bandcamp track. */
data class BandcampTrackMatch(
    val name: String,
    val bandName: String,
    val type: String,
    val bandId: Long,
    val id: Long,
    val artId: Long,
    val imgId: Long?,
    val img: String?,
    val durationSeconds: Long? = null,
    val album: String? = null,
    val streamingUrl: String? = null,
    val albumId: Long? = null,
)
