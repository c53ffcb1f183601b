/*
 * Groups a parent track with its per-instance expansion rows; the flag is true from two rows.
 */
package com.velnoro.p3.domain.library2

import com.velnoro.djlibrary.domain.core.EntangledTrack

data class LibraryTrackTablePresentation(
    val parentTrack: EntangledTrack,
    val expansionRows: List<LibraryTrackExpansionRow>
) {
    val hasMultipleExpansionRows: Boolean
        get() = expansionRows.size > 1
}
