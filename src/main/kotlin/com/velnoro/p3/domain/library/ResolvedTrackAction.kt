/*
 * Pairs a track action kind with its target and display label.
 */
package com.velnoro.p3.domain.library

data class ResolvedTrackAction(
    val kind: TrackLibraryAction,
    val target: TrackLibraryActionTarget,
    val label: String,
)
