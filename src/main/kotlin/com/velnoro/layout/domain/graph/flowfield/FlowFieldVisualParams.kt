package com.velnoro.layout.domain.graph.flowfield

import kotlinx.serialization.Serializable

/**
 * Visual tuning parameters of the flow field: star, list and label appearance, artwork zoom,
 * the region grid size and the nested [FlowFieldRenderParams].
 *
 * [regionGridN] and [render] are optional when deserialized and fall back to their defaults.
 */
@Serializable
data class FlowFieldVisualParams(
    val starSize: Double,
    val starMin: Double,
    val starMax: Double,
    val starOpacity: Double,
    val listSize: Double,
    val listAlpha: Double,
    val showLabels: Boolean,
    val labelZoom: Double,
    val labelSize: Double,
    val labelOpacity: Double,
    val artworkZoom: Double,
    val regionGridN: Int = 17,
    val render: FlowFieldRenderParams = FlowFieldRenderParams(),
)
