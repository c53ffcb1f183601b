package com.velnoro.layout.domain.graph.flowfield

/**
 * Tracks placed around their anchors (sorted by id), the ids of tracks that touch no anchor,
 * and each placed track's drift budget, index for index with [tracks].
 */
class TrackPlacement(
    tracks: List<FlowFieldPoint>,
    val orphanIds: List<String>,
    val driftBudgets: DoubleArray,
) {
    /** Mutable, so the flow drift can move the points in place. */
    val tracks: MutableList<FlowFieldPoint> = tracks.toMutableList()
}
