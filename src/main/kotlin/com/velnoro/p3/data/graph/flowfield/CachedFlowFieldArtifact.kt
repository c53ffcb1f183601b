/*
 * Holds a loaded flow field artifact with the geometry and layout-config hashes it was stored
 * under.
 */
package com.velnoro.p3.data.graph.flowfield

import com.velnoro.layout.domain.graph.flowfield.FlowFieldArtifact

data class CachedFlowFieldArtifact(
    val artifact: FlowFieldArtifact,
    val geometryHash: String,
    val layoutConfigHash: String,
)
