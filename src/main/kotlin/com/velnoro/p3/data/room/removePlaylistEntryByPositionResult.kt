/*
 * Forwards removal of the playlist entry at a given position to playlistEntryOps; the facade calls
 * it inside its write transaction.
 */
package com.velnoro.p3.data.room

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag

internal suspend fun TangleRepositoryFacade.removePlaylistEntryByPositionResult(
    tag: Tag, trackId: Long, position: Int,
): Either<Marker, Unit> = playlistEntryOps.removePlaylistEntryByPosition(tag, trackId, position)
