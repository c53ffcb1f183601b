/*
 * Serializable graph of nodes and links; an omitted lensType decodes as "bipartite".
 */
package com.velnoro.p3.domain.graph

import kotlinx.serialization.Serializable

@Serializable
data class GraphData(
    val nodes: List<NodeData>,
    val links: List<LinkData>,
    val lensType: String = "bipartite"
) {
    companion object
}
