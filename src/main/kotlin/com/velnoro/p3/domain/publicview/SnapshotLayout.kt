package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/**
 * Frozen layout payload of a snapshot: the distribution [params], the placed
 * [tracks], the structural geometry ([structuralNodes], [structuralEdges])
 * and the [labels].
 */
@Serializable
public data class SnapshotLayout(
    public val params: DistributionParams,
    public val tracks: List<PlacedNode>,
    public val structuralNodes: List<StructuralNode>,
    public val structuralEdges: List<StructuralEdge>,
    public val labels: List<LayoutLabel>,
)
