/*
 * Serializable placement settings; decoding requires every field except orphanRingGap, which falls
 * back to 0.5.
 */
package com.velnoro.layout.domain.graph.flowfield

import kotlinx.serialization.Serializable

@Serializable
data class PlacementParams(
    val topK: Int,
    val jitterRadius: Double,
    val relaxationPasses: Int,
    val relaxationRadius: Double,
    val orphanRingGap: Double = 0.5,
)
