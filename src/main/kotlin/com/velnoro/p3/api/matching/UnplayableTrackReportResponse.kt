/*
 * Serializable reply that holds a single integer field, accepted.
 */
package com.velnoro.p3.api.matching

import kotlinx.serialization.Serializable

@Serializable
data class UnplayableTrackReportResponse(
    val accepted: Int,
)
