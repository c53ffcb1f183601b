/*
 * Wraps a track and its table presentation for a visibility scope into one value.
 */
package com.velnoro.p3.domain.library2

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.TrackVisibilityScope

object PresentedLibraryTrackFactory {
    fun presentTrack(
        track: EntangledTrack,
        scope: TrackVisibilityScope
    ): PresentedLibraryTrack {
        // track stays as passed, while the table's parentTrack is its source-merged form.
        return PresentedLibraryTrack(
            track = track,
            tablePresentation = LibraryTrackTablePresenter.presentTable(
                track = track,
                scope = scope
            )
        )
    }
}
