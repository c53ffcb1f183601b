/*
 * Serializable root configuration that pairs a version number with layout and visual parameter
 * groups.
 */
package com.velnoro.layout.domain.graph.flowfield

import kotlinx.serialization.Serializable

@Serializable
data class FlowFieldConfig(
    val version: Int,
    val layout: FlowFieldLayoutParams,
    val visuals: FlowFieldVisualParams
)
