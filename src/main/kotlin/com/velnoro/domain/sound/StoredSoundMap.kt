/*
 * A serializable record pairing a string key with a laid-out count, a layout spacing and
 * flow-field points.
 */
package com.velnoro.domain.sound

import com.velnoro.layout.domain.graph.flowfield.FlowFieldPoint
import kotlinx.serialization.Serializable

@Serializable
data class StoredSoundMap(
    val key: String,
    val laidOutCount: Int,
    val layoutSpacing: Double,
    val points: List<FlowFieldPoint>,
)
