/*
 * Forwards removal of one playlist entry to playlistEntryOps. The entry is identified by track and
 * id at source, with an optional before-track anchor, and the facade calls this inside
 * inWriteTransaction.
 */
package com.velnoro.p3.data.room

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag

internal suspend fun TangleRepositoryFacade.removePlaylistEntryResult(
    tag: Tag,
    trackId: Long,
    trackIdAtSource: String,
    beforeTrackId: Long?,
    beforeTrackIdAtSource: String?,
    beforeTrackIdOccurrence: Int,
): Either<Marker, Unit> = playlistEntryOps.removePlaylistEntry(
    tag, trackId, trackIdAtSource,
    beforeTrackId, beforeTrackIdAtSource, beforeTrackIdOccurrence,
)
