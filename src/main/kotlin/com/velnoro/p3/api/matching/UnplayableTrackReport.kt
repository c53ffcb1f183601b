/*
 * Serializable record of one track, given by platform and ID, with a reason string.
 */
package com.velnoro.p3.api.matching

import kotlinx.serialization.Serializable

@Serializable
data class UnplayableTrackReport(
    val platform: String,
    val trackId: String,
    val reason: String,
)
