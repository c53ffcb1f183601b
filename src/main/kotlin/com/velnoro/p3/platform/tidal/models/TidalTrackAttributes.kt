/*
 * Holds a track's optional attributes as a data class that kotlinx.serialization can decode.
 */
package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so input missing any of these keys still decodes, and duration
 * is kept as an unparsed string.
 */
@Serializable
data class TidalTrackAttributes(
    val title: String? = null,
    val duration: String? = null,
    val isrc: String? = null,
    val explicit: Boolean? = null,
    val popularity: Double? = null,
    val bpm: Float? = null,
    val key: String? = null,
    val keyScale: String? = null,
    val mediaTags: List<String>? = null,
    val availability: List<String>? = null
)
