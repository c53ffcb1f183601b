/*
 * Builds a layout artifact from a version-1 snapshot: a graph gives anchors, then the flow layout
 * gives tracks. Tracks may then drift over a density grid. Orphans are placed last, against every
 * anchor and track position.
 */
package com.velnoro.layout.domain.graph.flowfield

class FlowFieldArtifactFactory {
  fun buildArtifact(snapshot: FlowFieldSnapshot, params: FlowFieldLayoutParams): FlowFieldArtifact {
    require(snapshot.version == 1) {
      "Unsupported flow-field snapshot version ${snapshot.version}"
    }
    val graph = buildGraph(snapshot, params)
    val anchors = anchorsFor(graph, params)
    val flow = layout(snapshot, anchors, params)
    // Drift runs only with a positive drift radius and at least one track. Its bounds cover both
    // anchors and tracks.
    if (params.flow.driftRadius > 0.0 && flow.tracks.isNotEmpty()) {
      val bounds = (anchors.map { it.x to it.y } + flow.tracks.map { it.x to it.y }).boundsOf()
      val densityGrid = buildDensityGrid(flow.tracks, bounds, params)
      advectPoints(flow.tracks, flow.driftBudgets, densityGrid, params)
    }
    // This runs after drift because advectPoints replaces track entries in place, so the positions
    // passed here include the drift.
    val placedOrphans = placeOrphans(
      flow.orphanIds,
      anchors.map { it.x to it.y } + flow.tracks.map { it.x to it.y },
      params,
    )
    return FlowFieldArtifact(
      geometryHash = snapshot.geometryHash,
      seed = params.seed,
      params = params,
      anchors = anchors,
      tracks = flow.tracks,
      orphans = placedOrphans,
    )
  }
}
