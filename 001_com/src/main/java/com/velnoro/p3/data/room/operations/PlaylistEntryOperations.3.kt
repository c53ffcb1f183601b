package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.TagDbKey
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.app.platform.features.isConfigured
import kotlin.time.TimeSource

class PlaylistEntryOperations internal constructor(
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val playlistPositionReplacer: PlaylistPositionReplacer,
) {
    /**
     * Moves one entry before the given track occurrence. If a local window rebalance is not
     * possible, every position of the playlist is rewritten with evenly spread gaps.
     */
    private suspend fun performFullListRebalanceMove(
        key: TagDbKey,
        itemToMove: SourceTrackPlaylistPositionEntity,
        beforeSourceTrackId: Long?,
        beforeTrackIdOccurrence: Int,
    ) {
        val startedAt = if (isConfigured()) TimeSource.Monotonic.markNow() else null
        val (currentRows, fetchDuration) =
            timedValue {
                sourceTrackPlaylistPositionDao
                    .getByPlaylist(key.tagSource, key.sourceId, key.tagIdAtSource)
                    .sortedBy { it.position }
            }

        val movedIndex =
            currentRows.indexOfFirst {
                it.sourceTrackId == itemToMove.sourceTrackId &&
                    it.position == itemToMove.position
            }
        // If the row no longer exists with that position, nothing is changed.
        if (movedIndex == -1) {
            return
        }

        val reorderedRows = currentRows.toMutableList()
        // The moved row is removed before finding the insert index, so occurrences of the target
        // track are counted without it.
        reorderedRows.removeAt(movedIndex)
        val insertIndex =
            PlaylistPositioning.findInsertIndex(
                reorderedRows,
                beforeSourceTrackId,
                beforeTrackIdOccurrence,
            )
        // A successful window rebalance has already written its rows, so the full rewrite runs
        // only when it fails.
        if (rebalanceWindow(key, reorderedRows, insertIndex, itemToMove)) {
            return
        }
        reorderedRows.add(insertIndex, itemToMove)

        val gap = PlaylistPositioning.spreadGap(reorderedRows.size, 65_536)
        val rebalancedRows =
            reorderedRows.mapIndexed { index, row ->
                row.copy(position = (index + 1) * gap)
            }
        val (_, replaceDuration) =
            timedValue {
                playlistPositionReplacer.replaceAllForPlaylist(
                    key.tagSource,
                    key.sourceId,
                    key.tagIdAtSource,
                    rebalancedRows,
                )
            }

        if (isConfigured()) {
            logger.info {
                "performFullListRebalanceMove playlist=${key.tagSource}:${key.sourceId}:${key.tagIdAtSource} rows=${currentRows.size} fetch=$fetchDuration replace=$replaceDuration total=${startedAt?.elapsedNow()}"
            }
        }
    }
}
