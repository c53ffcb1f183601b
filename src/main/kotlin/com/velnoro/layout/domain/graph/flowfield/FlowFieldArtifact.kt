package com.velnoro.layout.domain.graph.flowfield

import kotlinx.serialization.Serializable

/**
 * Serializable description of a Flow Field layout: the [params], [anchors] and [seed]
 * used for the run, together with the resulting [tracks] and [orphans].
 */
@Serializable
data class FlowFieldArtifact(
    val version: Int = 1,
    /** Hash of the geometry inputs this artifact was computed for. */
    val geometryHash: String,
    /** The seed used to compute the layout. */
    val seed: Int,
    val params: FlowFieldLayoutParams,
    val anchors: List<FlowFieldAnchor>,
    val tracks: List<FlowFieldPoint>,
    val orphans: List<FlowFieldPoint>,
)
