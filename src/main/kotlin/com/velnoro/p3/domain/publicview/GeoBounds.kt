/*
 * Serializable latitude and longitude box, stored as its minimum and maximum corner values.
 */
package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

@Serializable
data class GeoBounds(
    val minLat: Double,
    val minLon: Double,
    val maxLat: Double,
    val maxLon: Double,
)
