/*
 * Bundles an optional filter tree and sort property with a sort direction (default NONE, and the
 * only mutable field) and a visibility scope (default visible tracks only).
 */
package com.velnoro.app.domain.filtering

import com.velnoro.djlibrary.domain.core.TrackVisibilityScope
import com.velnoro.p3.domain.sort.SortDirection

data class SortFilter(
    val filterNode: FilterNode? = null,
    val sortBy: String? = null,
    var sortDirection: SortDirection = SortDirection.NONE,
    val visibilityScope: TrackVisibilityScope = TrackVisibilityScope.VisibleOnly
)
