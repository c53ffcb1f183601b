package com.velnoro.layout.domain.graph.flowfield

import kotlinx.serialization.Serializable

/**
 * A 2D point used by flow-field presentation geometry.
 */
@Serializable
public data class FlowFieldPoint(
    val id: String,
    val x: Double,
    val y: Double,
) {
    /**
     * Extension functions can be declared on this empty companion object.
     */
    public companion object
}
