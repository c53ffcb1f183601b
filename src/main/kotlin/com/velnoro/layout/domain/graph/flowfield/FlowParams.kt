/*
 * Serializable flow-field settings; decoding requires every field except driftCap, which falls
 * back to 0.0.
 */
package com.velnoro.layout.domain.graph.flowfield

import kotlinx.serialization.Serializable

@Serializable
data class FlowParams(
    val driftRadius: Double,
    val driftCap: Double = 0.0,
    val steps: Int,
    val curlStrength: Double,
    val curlScale: Double,
    val gravity: Double,
)
