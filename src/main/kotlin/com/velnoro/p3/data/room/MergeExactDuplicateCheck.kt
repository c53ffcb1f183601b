/*
 * Merges the given tracks into the survivor through the restore merge. A Right result maps to true
 * and any Left maps to false, so the Marker detail is dropped.
 */
package com.velnoro.p3.data.room

import arrow.core.Either

internal class MergeExactDuplicateCheck(
    private val facade: TangleRepositoryFacade,
    private val trackIds: List<Long>,
    private val survivorTrackId: Long,
) {
    suspend operator fun invoke(): Boolean =
        when (facade.trackMergeOps.mergeTracksForRestore(trackIds, survivorTrackId, facade)) {
            is Either.Right -> true
            is Either.Left -> false
        }
}
