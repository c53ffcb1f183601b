/*
 * Holds one item record decoded from snake_case JSON keys and adds two derived values: a parsed
 * added timestamp and an art URL whose size suffix is fixed to _10, so ".../a7_16.jpg" becomes
 * ".../a7_10.jpg" while URLs not ending in _digits.jpg stay unchanged.
 */
package com.velnoro.music.platform

import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The four fields without defaults must be present in the JSON or decoding fails; every other
 * missing key decodes to null.
 */
@Serializable
data class Tralbum(
    @SerialName("item_id") val itemId: Long,
    @SerialName("band_id") val bandId: Long,
    val added: String? = null,
    @SerialName("tralbum_id") val tralbumId: Long,
    @SerialName("tralbum_type") val tralbumType: String,
    @SerialName("item_url") val itemUrl: String? = null,
    @SerialName("item_art_url") val itemArtUrl: String? = null,
    @SerialName("num_streamable_tracks") val numStreamableTracks: Int? = null,
    @SerialName("album_id") val albumId: Long? = null,
    @SerialName("item_title") val itemTitle: String? = null,
    @SerialName("band_name") val bandName: String? = null,
    @SerialName("album_title") val albumTitle: String? = null,
    @SerialName("featured_track") val featuredTrack: Long? = null,
    @SerialName("featured_track_title") val featuredTrackTitle: String? = null,
    @SerialName("featured_track_duration") val featuredTrackDuration: Double? = null,
    val token: String? = null,
) {
    /**
     * Recomputed on each access via parseReleaseDate; a null added gives null.
     */
    @OptIn(ExperimentalTime::class)
    val addedDate: Instant?
        get() = added?.let { parseReleaseDate(it) }

    /** Art URL with its numeric size suffix replaced by _10. */
    val bestArtUrl: String? get() = itemArtUrl
        ?.replace(Regex("_\\d+\\.jpg$"), "_10.jpg")
}
