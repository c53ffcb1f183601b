package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.TagDbKey
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity

class PlaylistEntryOperations(
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
) {
    /**
     * Finds a window of rows around [insertIndex] where positions can be
     * respaced to make room for [moved], without colliding with any pending-removal row
     * still occupying a position there. Widens the window outward until enough
     * gap room exists. Positions are written in two passes: negative staging first to
     * clear incoming landing spots, then the final positions. Returns false (no changes
     * made) when no window has room or a new position is taken by a pending-removal row.
     */
    private suspend fun rebalanceWindow(
        key: TagDbKey,
        others: List<SourceTrackPlaylistPositionEntity>,
        insertIndex: Int,
        moved: SourceTrackPlaylistPositionEntity,
    ): Boolean {
        val MIN_GAP_FOR_INSERT = 1024L
        var radius = 8
        var chosen: List<Pair<SourceTrackPlaylistPositionEntity, Int>>? = null

        // With eight or fewer rows the loop never runs, so no window is tried and the method
        // returns false.
        while (radius < others.size) {
            val lo = (insertIndex - radius).coerceAtLeast(0)
            val hi = (insertIndex + radius).coerceAtMost(others.size)
            val lowerBound = if (lo == 0) 0L else others[lo - 1].position.toLong()
            // Past the last row the bound allows 65536 of headroom, capped at Int.MAX_VALUE so the
            // later toInt() cannot overflow.
            val upperBound = if (hi == others.size) {
                (others.lastOrNull()?.position?.toLong() ?: 0L) + 65536L
            } else {
                others[hi].position.toLong()
            }.coerceAtMost(Int.MAX_VALUE.toLong())

            val windowOthers = others.subList(lo, hi).toMutableList()
            windowOthers.add(insertIndex - lo, moved)
            // Dividing by count+1 leaves a gap below the first and above the last row. For
            // example, bounds 0 and 65536 with 15 rows give a gap of 4096 and positions
            // 4096…61440.
            val gap = (upperBound - lowerBound) / (windowOthers.size + 1)
            if (gap >= MIN_GAP_FOR_INSERT) {
                chosen = windowOthers.mapIndexed { idx, track ->
                    track to (lowerBound + gap * (idx + 1)).toInt()
                }
                break
            }
            radius *= 2
        }
        val assignments = chosen ?: return false

        val pendingOccupied = sourceTrackPlaylistPositionDao
            .getPendingRemovalRowsForSource(key.tagSource, key.sourceId)
            .filter { it.tagIdAtSource == key.tagIdAtSource }
            .map { it.sourceTrackId to it.position }
            .toHashSet()
        // This check runs before any write, so returning false leaves every row unchanged.
        if (assignments.any { (track, pos) -> (track.sourceTrackId to pos) in pendingOccupied }) {
            return false
        }

        // Two-pass renumber through safe negatives.
        assignments.forEachIndexed { idx, (track, _) ->
            sourceTrackPlaylistPositionDao.updatePosition(
                track.sourceTrackId, track.tagSource, track.sourceId, track.tagIdAtSource,
                track.position, -(idx + 1),
            )
        }
        // Rows are matched by their staged value -(idx+1), so this pass must follow the same order
        // as the first.
        assignments.forEachIndexed { idx, (track, pos) ->
            sourceTrackPlaylistPositionDao.updatePosition(
                track.sourceTrackId, track.tagSource, track.sourceId, track.tagIdAtSource,
                -(idx + 1), pos,
            )
        }
        return true
    }
}
