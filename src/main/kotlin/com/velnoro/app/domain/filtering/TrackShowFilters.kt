package com.velnoro.app.domain.filtering

import com.velnoro.djlibrary.domain.core.TrackVisibilityScope

/** Helpers for the "showHiddenTracks" filter. */
object TrackShowFilters {
    /**
     * The scope is read from the original tree, not from the stripped one, so removing the node
     * does not lose its value. When no showHiddenTracks node is found, or its value gives no
     * result, the scope falls back to VisibleOnly.
     */
    fun buildScopedFilter(filterNode: FilterNode?): ResolvedTrackFilterContext =
        ResolvedTrackFilterContext(
            filterNode = removeShowHiddenTracks(filterNode),
            visibilityScope = findShowFilterValue(filterNode)?.toVisibilityScope() ?: TrackVisibilityScope.VisibleOnly
        )

    fun findShowFilterValue(filterNode: FilterNode?): TrackShowFilterValue? = when (filterNode) {
        is EqualsFilter<*> -> {
            if (filterNode.propertyName == "showHiddenTracks") {
                TrackShowFilterValue.fromValue(filterNode.value)
            } else {
                null
            }
        }
        is NotEquals<*> -> {
            if (filterNode.propertyName == "showHiddenTracks") {
                // Invert the requested visibility; negating All leaves only visible tracks.
                when (TrackShowFilterValue.fromValue(filterNode.value)) {
                    TrackShowFilterValue.VisibleOnly -> TrackShowFilterValue.HiddenOnly
                    TrackShowFilterValue.HiddenOnly -> TrackShowFilterValue.VisibleOnly
                    TrackShowFilterValue.All -> TrackShowFilterValue.VisibleOnly
                    null -> null
                }
            } else {
                null
            }
        }
        is FilterGroup -> when (filterNode.operator) {
            // AND and OR are treated alike. The first showHiddenTracks node found depth-first
            // wins, and any later conflicting ones are ignored.
            LogicalOperator.AND, LogicalOperator.OR -> filterNode.nodes.firstNotNullOfOrNull { findShowFilterValue(it) }
        }
        is NotFilter -> null
        // We don't need to support NOT filters or other filter types for this use case.
        is Filter<*>, null -> null
    }

    /**
     * @return `true` if the filter contains a showHiddenTracks filter that includes hidden tracks
     */
    fun showsHiddenTracks(filterNode: FilterNode?) =
        findShowFilterValue(filterNode)?.takeIf { it != TrackShowFilterValue.VisibleOnly } != null

    /** @return The filter tree with any showHiddenTracks filters removed. */
    fun removeShowHiddenTracks(filterNode: FilterNode?): FilterNode? = when (filterNode) {
        is EqualsFilter<*> -> if (filterNode.propertyName == "showHiddenTracks") null else filterNode
        is NotEquals<*> -> if (filterNode.propertyName == "showHiddenTracks") null else filterNode
        is FilterGroup -> {
            // Stripping can empty a group or leave a single child. An empty group becomes null and
            // a lone child is unwrapped, so callers never see an empty or one-element group.
            val newNodes = filterNode.nodes.mapNotNull { removeShowHiddenTracks(it) }
            when {
                newNodes.isEmpty() -> null
                newNodes.size == 1 -> newNodes.single()
                else -> filterNode.copy(nodes = newNodes)
            }
        }
        is NotFilter -> removeShowHiddenTracks(filterNode.node)?.let { NotFilter(it) }
        // Other filters are left unchanged.
        is Filter<*>, null -> filterNode
    }

    /** Derives the track visibility scope from the filter tree and removes any showHiddenTracks filters. */
    fun withVisibilityScope(sortFilter: SortFilter): SortFilter {
        // The visibility scope moves out of the filter tree into its own field, so later stages
        // see no showHiddenTracks property.
        val resolved = buildScopedFilter(sortFilter.filterNode)
        return sortFilter.copy(
            filterNode = resolved.filterNode,
            visibilityScope = resolved.visibilityScope
        )
    }
}
