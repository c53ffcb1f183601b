package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Discogs track with serialization annotations for parsing Discogs API responses.
 */
@Serializable
data class DiscogsTrack(
    val position: String? = null,
    val title: String,
    val duration: String? = null,

    @SerialName("type_")
    val type: String? = null,

    // Artists credited on this track
    val artists: List<DiscogsArtist>? = null,
    val extraartists: List<DiscogsArtist>? = null
)
