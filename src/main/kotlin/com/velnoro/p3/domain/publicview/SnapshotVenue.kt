package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/**
 * A single venue in a snapshot, placed at [x]/[y]; [lat]/[lon] are optional
 * raw coordinates.
 */
@Serializable
data class SnapshotVenue(
    val id: String,
    val name: String,
    val x: Double,
    val y: Double,
    val lat: Double? = null,
    val lon: Double? = null,
    val inset: Boolean = false,
)
