/*
 * Serializable container carrying track presentations and list presentations together; list order
 * survives serialization.
 */
package com.velnoro.layout.domain.graph.flowfield

import kotlinx.serialization.Serializable

@Serializable
public data class FlowFieldRendererData(
    val tracks: List<FlowFieldTrackPresentation>,
    val lists: List<FlowFieldListPresentation>,
) {
    public companion object
}
