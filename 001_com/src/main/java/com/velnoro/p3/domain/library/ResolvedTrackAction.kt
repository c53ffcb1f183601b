package com.velnoro.p3.domain.library

/**
 * Pairs an action with its target and a text label.
 */
data class ResolvedTrackLibraryAction(
    val action: TrackLibraryAction,
    val target: TrackLibraryActionTarget,
    val label: String,
)
