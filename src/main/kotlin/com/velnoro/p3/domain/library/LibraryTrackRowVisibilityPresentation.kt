/*
 * Holds whether a track row is dimmed as hidden, plus its tooltip.
 */
package com.velnoro.p3.domain.library

data class LibraryTrackRowVisibilityPresentation(
    val hiddenDimmed: Boolean = false,
    val hiddenTooltip: String? = null,
)
