/*
 * Builds the hidden-dimming flag and tooltip for one track row. It asks TrackVisibilityRules about
 * the focused instance group, or about the visibility scope when no group is focused.
 */
package com.velnoro.p3.domain.library

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.TrackInstance
import com.velnoro.djlibrary.domain.core.TrackVisibilityRules
import com.velnoro.djlibrary.domain.core.TrackVisibilityScope

fun createVisibility(
    track: EntangledTrack,
    visibilityScope: TrackVisibilityScope,
    focusedInstanceGroup: TrackInstance?,
    showHiddenTracks: Boolean,
    trackForInstanceGroup: EntangledTrack,
): LibraryTrackRowVisibilityPresentation {
    // When hidden tracks are not shown, the row is never dimmed and carries no tooltip.
    if (!showHiddenTracks) return LibraryTrackRowVisibilityPresentation()
    val isHiddenDimmed = if (focusedInstanceGroup == null) {
        TrackVisibilityRules.isHiddenFor(trackForInstanceGroup, visibilityScope)
    } else {
        TrackVisibilityRules.isHiddenInGroup(trackForInstanceGroup, focusedInstanceGroup)
    }
    val tooltip = if (focusedInstanceGroup == null) {
        TrackVisibilityRules.describeHiddenFor(trackForInstanceGroup, visibilityScope)
    } else {
        TrackVisibilityRules.describeHiddenInGroup(trackForInstanceGroup, focusedInstanceGroup)
    }
    // The description is kept only for dimmed rows, whatever TrackVisibilityRules returned.
    val hiddenTooltip = if (isHiddenDimmed) tooltip else null
    return LibraryTrackRowVisibilityPresentation(isHiddenDimmed, hiddenTooltip)
}
