/*
 * Applies a batch of playlist moves inside the caller's write transaction, storing the playlist's
 * position rows in the holder first when capture is requested. Each move goes to playlistEntryOps
 * in list order, and the first Left throws PlaylistMoveRolledBack so that the enclosing
 * transaction undoes earlier moves.
 */
package com.velnoro.p3.data.room

import arrow.core.Either
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.djlibrary.domain.core.PlaylistMove
import com.velnoro.djlibrary.domain.core.Tag
import kotlin.jvm.internal.Ref

internal suspend fun TangleRepositoryFacade.moveTracksInPlaylistResult(
    capturing: Boolean,
    previousPositions: Ref.ObjectRef<List<SourceTrackPlaylistPositionEntity>>,
    key: TagDbKey,
    moves: List<PlaylistMove>,
    playlistTag: Tag,
): Either.Right<Unit> = run {
    // Capture the playlist's positions before the moves, only when capture
    // was requested.
    if (capturing) {
        // Read inside the transaction, before any move, and written into the holder, so the caller
        // can use it after the block returns.
        previousPositions.element = database.sourceTrackPlaylistPositionDao.getByPlaylist(
            tagSource = key.tagSource,
            sourceId = key.sourceId,
            tagIdAtSource = key.tagIdAtSource,
        )
    }

    // A failed move aborts the whole batch by throwing PlaylistMoveRolledBack.
    for (move in moves) {
        val result = playlistEntryOps.moveTrackInPlaylist(
            trackId = move.trackId,
            trackIdAtSource = move.trackIdAtSource,
            playlistTag = playlistTag,
            trackIdOccurrence = move.trackIdOccurrence,
            beforeTrackId = move.beforeTrackId,
            beforeTrackIdAtSource = move.beforeTrackIdAtSource,
            beforeTrackIdOccurrence = move.beforeTrackIdOccurrence,
        )
        when (result) {
            is Either.Left -> throw TangleRepositoryFacade.PlaylistMoveRolledBack()
            is Either.Right -> Unit
        }
    }

    // Reached only when every move returned Right, which is why the declared return type is
    // Either.Right.
    Either.Right(Unit)
}
