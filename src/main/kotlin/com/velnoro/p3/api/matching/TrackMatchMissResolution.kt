package com.velnoro.p3.api.matching

import kotlinx.serialization.Serializable

/**
 * Wire model for track-match miss resolutions.
 */
@Serializable
data class TrackMatchMissResolution(
    val clientMissId: String,
    val resolvedTrackId: String,
)
