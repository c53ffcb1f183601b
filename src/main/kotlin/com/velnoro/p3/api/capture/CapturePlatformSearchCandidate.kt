package com.velnoro.p3.api.capture

import kotlinx.serialization.Serializable

/**
 * Capture admin: one candidate from the cross-platform lookup.
 *
 * [score] is the candidate's match score. [bandId] is non-null when the
 * candidate is linked to a band.
 */
@Serializable
data class CapturePlatformSearchCandidate(
    /** Platform name. Plain string on the wire, not enum-typed. */
    val platform: String,
    val idAtSource: String,
    val title: String,
    val artists: List<String>,
    val url: String? = null,
    val album: String? = null,
    val isrc: String? = null,
    val score: Double,
    val artworkUrl: String? = null,
    val bandId: Long? = null,
)
