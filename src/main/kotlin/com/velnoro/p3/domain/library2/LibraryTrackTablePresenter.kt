/*
 * Builds the expansion table for a track: merges its sources, lists the instances visible in the
 * given scope, and pairs each with the merged track's entry for it.
 */
package com.velnoro.p3.domain.library2

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.TrackVisibilityRules
import com.velnoro.djlibrary.domain.core.TrackVisibilityScope

object LibraryTrackTablePresenter {
    fun presentTable(
        track: EntangledTrack,
        scope: TrackVisibilityScope
    ): LibraryTrackTablePresentation {
        val groupedTrack = track.withMergedSources()
        val expansionRows = TrackVisibilityRules.listForScope(groupedTrack, scope)
            .map { instance ->
                LibraryTrackExpansionRow(
                    instance = instance,
                    track = groupedTrack.mergeEntry(instance)
                )
            }

        // parentTrack is the source-merged track, not the one passed in.
        return LibraryTrackTablePresentation(
            parentTrack = groupedTrack,
            expansionRows = expansionRows
        )
    }
}
