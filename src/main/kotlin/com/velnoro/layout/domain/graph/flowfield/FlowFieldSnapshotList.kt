package com.velnoro.layout.domain.graph.flowfield

import kotlinx.serialization.Serializable

/**
 * List as stored in a snapshot, referring to its tracks by id.
 */
@Serializable
data class FlowFieldSnapshotList(
    val id: String,
    val kind: FlowFieldListKind,
    val trackIds: List<String>,
) {
    /**
     * The empty companion lets extension functions be called as FlowFieldSnapshotList.name().
     */
    companion object
}
