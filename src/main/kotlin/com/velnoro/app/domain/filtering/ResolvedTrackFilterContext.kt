/*
 * Holds a nullable filter node together with a required track visibility scope.
 */
package com.velnoro.app.domain.filtering

import com.velnoro.djlibrary.domain.core.TrackVisibilityScope

data class ResolvedTrackFilterContext(
    val filterNode: FilterNode?,
    val visibilityScope: TrackVisibilityScope,
)
