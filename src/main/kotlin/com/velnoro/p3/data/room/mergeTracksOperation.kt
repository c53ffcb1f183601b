/*
 * Forwards a single merge of trackIds into primaryTrackId to trackMergeOps, handing it this facade
 * as the repository.
 */
package com.velnoro.p3.data.room

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Marker

internal suspend fun TangleRepositoryFacade.mergeTracksOperation(
    trackIds: List<Long>, primaryTrackId: Long
): Either<Marker, EntangledTrack> =
    trackMergeOps.mergeTracks(trackIds, primaryTrackId, this)
