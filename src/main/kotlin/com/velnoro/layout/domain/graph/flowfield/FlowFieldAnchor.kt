package com.velnoro.layout.domain.graph.flowfield

import kotlinx.serialization.Serializable

/**
 * An anchor point in the flow field.
 *
 * @param listId  Id of the list this anchor belongs to.
 * @param x,y     Position of the anchor.
 * @param mass    Weight of the anchor.
 * @param radius  Radius of the anchor.
 */
@Serializable
data class FlowFieldAnchor(
    val listId: String,
    val x: Double,
    val y: Double,
    val mass: Int,
    val radius: Double,
) {
    /**
     * Empty so extension functions can target FlowFieldAnchor.Companion; the serialization plugin
     * also adds serializer() here.
     */
    companion object
}
