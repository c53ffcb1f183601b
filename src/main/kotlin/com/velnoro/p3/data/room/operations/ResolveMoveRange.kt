package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.TagDbKey
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity

/**
 * Resolve the `(lowerBound, upperBound)` position range from which a new
 * position for [itemToMove] should be interpolated.
 *
 * - When [anchorEntity] is non-null the item should be placed immediately
 *   before it: lower = predecessor's position (or 0), upper = anchor's
 *   position.
 * - When [anchorEntity] is null (move to end) lower = last position,
 *   upper = lower + 65536 (capped at Int.MAX_VALUE).
 */
internal suspend fun resolveMoveRange(
    anchorEntity: SourceTrackPlaylistPositionEntity?,
    operations: PlaylistEntryOperations,
    key: TagDbKey,
    itemToMove: SourceTrackPlaylistPositionEntity,
): Pair<Int, Int> {
    val dao = operations.sourceTrackPlaylistPositionDao
    return if (anchorEntity != null) {
        // The moved item is excluded so that its current slot is never taken as its own
        // predecessor. With no earlier entry, the lower bound falls back to 0.
        val posBefore = dao.getPositionBeforeExcluding(
            tagSource = key.tagSource,
            sourceId = key.sourceId,
            tagIdAtSource = key.tagIdAtSource,
            anchorPosition = anchorEntity.position,
            excludeSourceTrackId = itemToMove.sourceTrackId,
            excludePosition = itemToMove.position,
        ) ?: 0
        posBefore to anchorEntity.position
    } else {
        val lastPos = dao.getLastPositionExcluding(
            tagSource = key.tagSource,
            sourceId = key.sourceId,
            tagIdAtSource = key.tagIdAtSource,
            excludeSourceTrackId = itemToMove.sourceTrackId,
            excludePosition = itemToMove.position,
        ) ?: 0
        // The sum is done in Long so it cannot overflow. For example, last 131072 gives (131072,
        // 196608), and an empty list gives (0, 65536). Near Int.MAX_VALUE the upper bound is
        // capped, which shrinks the gap.
        lastPos to (lastPos.toLong() + 65536L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }
}
