package com.velnoro.app.domain.filtering

/** Result of a track ID filter extraction: the extracted track IDs and the remaining filter. */
data class TrackIdFilterExtraction(
    val trackIds: Set<Long>?,
    val remainingFilter: FilterNode?
)
