package com.velnoro.music.platform

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single track. Only [title] and [bandName] are required; every other
 * field is optional and defaults to null when missing.
 */
@Serializable
data class Track(
    @SerialName("track_id") val trackId: Long? = null,
    val title: String,
    @SerialName("track_num") val trackNum: Int? = null,
    @SerialName("streaming_url") val streamingUrl: StreamingUrl? = null,
    val duration: Double? = null,
    @SerialName("album_title") val albumTitle: String? = null,
    @SerialName("band_name") val bandName: String,
) {
    /**
     * Declared empty so callers can attach extension functions to Track.Companion; the
     * serialization plugin also adds the generated serializer() here.
     */
    companion object
}
