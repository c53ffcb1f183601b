package com.velnoro.app.domain.filtering

/** Extracts track ID filters from filter nodes. */
object TrackIdFilterExtractor {

    /**
     * Extract track IDs from InListFilter nodes.
     *
     * @return A TrackIdFilterExtraction containing either:
     * - Extracted track IDs if an InListFilter with trackId property was found, alone or in an AND group
     * - null trackIds if no track ID filter was found (remainingFilter = original filter)
     */
    fun extractTrackIds(filterNode: FilterNode?): TrackIdFilterExtraction {
        if (filterNode == null) return TrackIdFilterExtraction(null, null)

        // Check if this is a direct InListFilter for trackId
        if (filterNode is InListFilter<*> && filterNode.propertyName == "trackId") {
            // An empty values list gives an empty set, which is distinct from null (no trackId
            // filter). Null values throw here.
            return TrackIdFilterExtraction(
                trackIds = filterNode.values!!.map { it as Long }.toSet(),
                remainingFilter = null // The entire filter is consumed
            )
        }

        // If this is an AND FilterGroup, check if any of its direct children are InListFilter with trackId.
        // In an OR group the list is one alternative, not a restriction, so the group stays whole.
        if (filterNode is FilterGroup && filterNode.operator == LogicalOperator.AND) {
            var trackIds: Set<Long>? = null
            val remainingNodes = mutableListOf<FilterNode>()

            for (node in filterNode.nodes) {
                // Only direct children are searched, and only the first trackId list is taken. Any
                // later ones stay in the remaining filter.
                if (trackIds == null && node is InListFilter<*> && node.propertyName == "trackId") {
                    // Extract track IDs from this InListFilter
                    trackIds = node.values!!.map { it as Long }.toSet()
                    // Don't add this node to remaining filters
                } else {
                    remainingNodes.add(node)
                }
            }

            // If we found track IDs, build the remaining filter from the other nodes
            if (trackIds != null) {
                // Same shape rule as for showHiddenTracks: no nodes gives null, one node is
                // unwrapped, and otherwise the group is copied with its operator.
                val newRemainingFilter = when {
                    remainingNodes.isEmpty() -> null
                    remainingNodes.size == 1 -> remainingNodes.first()
                    else -> filterNode.copy(nodes = remainingNodes)
                }
                return TrackIdFilterExtraction(
                    trackIds = trackIds,
                    remainingFilter = newRemainingFilter
                )
            }
        }

        // No track ID filter found
        return TrackIdFilterExtraction(
            trackIds = null,
            remainingFilter = filterNode
        )
    }
}
