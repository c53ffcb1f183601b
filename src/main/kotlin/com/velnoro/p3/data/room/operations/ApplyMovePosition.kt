package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.TagDbKey
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity

/**
 * Write the computed position (midway into the gap after [posBefore]) for the
 * item to be moved, or perform a full rebalance when [requiresRebalance] is set.
 */
internal suspend fun applyMovePosition(
    requiresRebalance: Boolean,
    operations: PlaylistEntryOperations,
    key: TagDbKey,
    itemToMove: SourceTrackPlaylistPositionEntity,
    anchorEntity: SourceTrackPlaylistPositionEntity?,
    beforeTrackIdOccurrence: Int,
    posBefore: Int,
    gap: Int,
) {
    if (requiresRebalance) {
        // A null anchor id here means the item moves to the end.
        operations.performFullListRebalanceMove(
            key = key,
            itemToMove = itemToMove,
            beforeTrackId = anchorEntity?.sourceTrackId,
            beforeTrackIdOccurrence = beforeTrackIdOccurrence,
        )
    } else {
        // Integer halving rounds down. For example, posBefore 0 and gap 65536 give 32768, and
        // posBefore 100 and gap 51 give 125.
        val newPos = posBefore + gap / 2
        val dao = operations.sourceTrackPlaylistPositionDao
        // The old position, together with the key fields, selects the row to rewrite.
        dao.updatePosition(
            sourceTrackId = itemToMove.sourceTrackId,
            tagSource = itemToMove.tagSource,
            sourceId = itemToMove.sourceId,
            tagIdAtSource = itemToMove.tagIdAtSource,
            oldPosition = itemToMove.position,
            newPosition = newPos,
        )
    }
}
