package com.velnoro.layout.domain.graph.flowfield

import kotlinx.serialization.Serializable

/**
 * Top-level Flow Field snapshot.
 *
 * [version] defaults to 1 and is omitted from the encoded form while it holds that default.
 */
@Serializable
data class FlowFieldSnapshot(
    val version: Int = 1,
    val geometryHash: String,
    val tracks: List<FlowFieldSnapshotTrack>,
    val lists: List<FlowFieldSnapshotList>,
) {
    /**
     * The empty companion lets extension functions be called as FlowFieldSnapshot.name();
     * kotlinx.serialization adds serializer() here.
     */
    companion object
}
