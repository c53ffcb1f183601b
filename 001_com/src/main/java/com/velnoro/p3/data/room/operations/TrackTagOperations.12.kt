package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Tag
import kotlin.time.Instant

/**
 * Composite operations for track-tag mappings, including playlist position management.
 */
class TrackTagOperations(
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
) {

    private companion object {
        /**
         * Spacing passed to append and rebalance planning.
         */
        private const val PLAYLIST_POS_STEP = 65_536
    }

    private suspend fun assignPlaylistPositions(
        sourceTrackIds: List<Long>,
        tag: Tag,
        beforeSourceTrackId: Long?,
        beforeSourceTrackIdOccurrence: Int,
        addedAts: Map<Long, Instant?>,
        playlistItemIds: Map<Long, String?>,
        allowDuplicatePositions: Boolean,
    ) {
        val key = tag.toDbKey()
        val existing = sourceTrackPlaylistPositionDao
            .getByPlaylist(key.tagSource, key.sourceId, key.tagIdAtSource)
            .sortedBy { it.position }

        val existingIds = existing.map(SourceTrackPlaylistPositionEntity::sourceTrackId).toSet()
        val idsToInsert = if (allowDuplicatePositions) {
            sourceTrackIds
        } else {
            // Without duplicates, repeated input ids collapse to one and tracks already in this
            // playlist are dropped; with duplicates allowed the input passes through unchanged.
            sourceTrackIds.distinct().filter { it !in existingIds }
        }
        // Nothing left to add means no writes at all.
        if (idsToInsert.isEmpty()) return

        val insertIndex = PlaylistPositioning.findInsertIndex(
            existing = existing,
            beforeSourceTrackId = beforeSourceTrackId,
            beforeSourceTrackIdOccurrence = beforeSourceTrackIdOccurrence,
        )

        // These rows carry position 0; only the rows the planners return are written, never these
        // directly.
        val newRows = idsToInsert.map { trackId ->
            SourceTrackPlaylistPositionEntity(
                sourceTrackId = trackId,
                tagSource = key.tagSource,
                sourceId = key.sourceId,
                tagIdAtSource = key.tagIdAtSource,
                position = 0,
                addedAt = addedAts[trackId],
                playlistItemId = playlistItemIds[trackId],
            )
        }

        // An empty playlist appends after position 0.
        val lastPos = existing.lastOrNull()?.position ?: 0
        // Appending would run past the position range: rebalance the whole playlist.
        if (
            insertIndex == existing.size &&
            PlaylistPositioning.overflowsAfter(lastPos, PLAYLIST_POS_STEP, newRows.size)
        ) {
            val merged = existing + newRows
            PlaylistPositioning.planRebalance(merged, PLAYLIST_POS_STEP).forEach { write ->
                when (write) {
                    is PlaylistPositioning.PlannedWrite.Insert ->
                        sourceTrackPlaylistPositionDao.insert(write.row)
                    is PlaylistPositioning.PlannedWrite.UpdatePosition ->
                        sourceTrackPlaylistPositionDao.updatePosition(
                            sourceTrackId = write.sourceTrackId,
                            tagSource = write.tagSource,
                            sourceId = write.sourceId,
                            tagIdAtSource = write.tagIdAtSource,
                            fromPosition = write.fromPosition,
                            toPosition = write.toPosition,
                        )
                }
            }
            return
        }
        // Reached only when appending fits without rebalancing, because the overflow check runs
        // first.
        if (insertIndex == existing.size) {
            val plan = PlaylistPositioning.planAppendInserts(
                lastPosition = lastPos,
                step = PLAYLIST_POS_STEP,
                newRows = newRows,
            )
            plan.forEach { sourceTrackPlaylistPositionDao.insert(it.row) }
            return
        }

        // Inserting at the front uses 0 as the lower bound.
        val prevPosition = if (insertIndex > 0) existing[insertIndex - 1].position else 0
        // The append case has already returned, so insertIndex here points at an existing row that
        // follows the inserted block.
        val nextPosition = existing[insertIndex].position

        if (PlaylistPositioning.needsRebalanceForInsert(prevPosition, nextPosition, newRows.size, 1)) {
            // Splicing the new rows at insertIndex keeps the requested order when every position
            // is rewritten.
            val merged = existing.toMutableList().apply { addAll(insertIndex, newRows) }
            PlaylistPositioning.planRebalance(merged, PLAYLIST_POS_STEP).forEach { write ->
                when (write) {
                    is PlaylistPositioning.PlannedWrite.Insert ->
                        sourceTrackPlaylistPositionDao.insert(write.row)
                    is PlaylistPositioning.PlannedWrite.UpdatePosition ->
                        sourceTrackPlaylistPositionDao.updatePosition(
                            sourceTrackId = write.sourceTrackId,
                            tagSource = write.tagSource,
                            sourceId = write.sourceId,
                            tagIdAtSource = write.tagIdAtSource,
                            fromPosition = write.fromPosition,
                            toPosition = write.toPosition,
                        )
                }
            }
            return
        }

        val plan = PlaylistPositioning.planGappedInserts(prevPosition, nextPosition, newRows)
        plan.forEach { sourceTrackPlaylistPositionDao.insert(it.row) }
    }

}
