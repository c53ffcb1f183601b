package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * Pure positioning logic for playlist rows, kept free of database access so it can be
 * tested on its own.
 */
object PlaylistPositioning {
    /** One staged write to the playlist's positions. */
    sealed class PlannedWrite {
        data class Insert(val row: SourceTrackPlaylistPositionEntity) : PlannedWrite()

        data class UpdatePosition(
            val sourceTrackId: Long,
            val tagSource: SourceTypeEntity,
            val sourceId: Long,
            val tagIdAtSource: String,
            val fromPosition: Int,
            val toPosition: Int,
        ) : PlannedWrite()
    }

    /**
     * Finds the index in [items] at which a new row should be inserted: the index of the
     * [beforeSourceTrackIdOccurrence]'th row with [beforeSourceTrackId]. Returns [items.size]
     * (the end) if there is no reference track or the reference track/occurrence cannot be found.
     */
    fun findInsertIndex(
        items: List<SourceTrackPlaylistPositionEntity>,
        beforeSourceTrackId: Long?,
        beforeSourceTrackIdOccurrence: Int,
    ): Int {
        if (beforeSourceTrackId == null) return items.size
        var occurrence = 0
        for (i in items.indices) {
            val item = items[i]
            // Occurrences are counted from zero, so 0 selects the first matching row.
            if (beforeSourceTrackId == null || item.sourceTrackId != beforeSourceTrackId) continue
            if (occurrence == beforeSourceTrackIdOccurrence) return i
            occurrence++
        }
        return items.size
    }

    /**
     * Assigns positions `lastPosition + defaultPositionGap * 1..n` to [newItems], appending them
     * after the last existing position.
     */
    fun planAppendInserts(
        lastPosition: Int,
        defaultPositionGap: Int,
        newItems: List<SourceTrackPlaylistPositionEntity>,
    ): List<PlannedWrite.Insert> {
        var pos = lastPosition
        // From lastPosition 0 with gap 65536, three items get 65536, 131072 and 196608; overflow
        // is not checked here.
        return newItems.map { item ->
            pos += defaultPositionGap
            PlannedWrite.Insert(item.copy(position = pos))
        }
    }

    /**
     * Assigns positions for [newItems] evenly spaced within the open window between [posBefore]
     * and [posAfter].
     */
    fun planGappedInserts(
        posBefore: Int,
        posAfter: Int,
        newItems: List<SourceTrackPlaylistPositionEntity>,
    ): List<PlannedWrite.Insert> {
        // Integer division: between 0 and 100 with 3 items the step is 25, giving 25, 50 and 75.
        val step = (posAfter - posBefore) / (newItems.size + 1)
        var pos = posBefore
        return newItems.map { item ->
            pos += step
            PlannedWrite.Insert(item.copy(position = pos))
        }
    }

    /**
     * True when the open window between [posBefore] and [posAfter] cannot fit [itemsToInsert]
     * evenly spaced items with a step of at least [minimumPositionGap].
     */
    fun needsRebalanceForInsert(
        posBefore: Int,
        posAfter: Int,
        itemsToInsert: Int,
        minimumPositionGap: Int,
    ): Boolean {
        // Uses the same step formula as planGappedInserts. Between 0 and 3, three items give a
        // step of 0, so a rebalance is needed.
        val step = (posAfter - posBefore) / (itemsToInsert + 1)
        return step < minimumPositionGap
    }

    /**
     * True when [gap] is too small to split off room for a moved entry.
     */
    fun needsRebalanceForMove(
        gap: Int,
        minimumPositionGap: Int,
    ): Boolean = gap <= minimumPositionGap

    /**
     * Rebalances the full positional list from the proposed final ordering. Existing rows
     * (non-zero position) are first moved to unique negative temporary positions so that the
     * second pass, which assigns the final spread positions and inserts new rows, cannot collide
     * with a position still held by another row.
     */
    fun planRebalance(
        finalOrdering: List<SourceTrackPlaylistPositionEntity>,
        defaultPositionGap: Int,
    ): List<PlannedWrite> {
        val pass1Updates = mutableListOf<PlannedWrite.UpdatePosition>()
        finalOrdering.forEachIndexed { index, entry ->
            if (entry.position != 0) {
                // -(index + 1) is unique per row and never equals a positive final position.
                pass1Updates.add(
                    PlannedWrite.UpdatePosition(
                        entry.sourceTrackId,
                        entry.tagSource,
                        entry.sourceId,
                        entry.tagIdAtSource,
                        entry.position,
                        -(index + 1),
                    ),
                )
            }
        }

        val rebalanceGap = spreadGap(finalOrdering.size, defaultPositionGap)

        val finalOps = ArrayList<PlannedWrite>()
        finalOrdering.forEachIndexed { finalIndex, entry ->
            val newPos = (finalIndex + 1).times(rebalanceGap)
            if (entry.position == 0) {
                finalOps.add(PlannedWrite.Insert(entry.copy(position = newPos)))
            } else {
                // Existing-row move: mutate to final position.
                finalOps.add(
                    PlannedWrite.UpdatePosition(
                        entry.sourceTrackId, entry.tagSource, entry.sourceId,
                        entry.tagIdAtSource, -(finalIndex + 1), newPos,
                    ),
                )
            }
        }

        // Every temporary move must run before any final write, or a final position could still be
        // held by another row.
        return pass1Updates + finalOps
    }

    /**
     * Computes the gap to use for rebalancing positions so that the full spread stays within
     * half of the Int range, clamped to 1..[defaultGap].
     */
    fun spreadGap(
        count: Int,
        defaultGap: Int,
    ): Int {
        // For 3 rows, 2147483647 / 8 gives 268435455, which is clamped to 65536. For 100000 rows
        // the gap is 10737, keeping the last position near half of Int.MAX_VALUE.
        return (Int.MAX_VALUE / (2L * (count + 1))).toInt().coerceIn(1, defaultGap)
    }

    /**
     * True when appending [count] positions after [lastPosition] with step [gap] overflows Int.
     */
    fun overflowsAfter(
        lastPosition: Int,
        gap: Int,
        count: Int,
    ): Boolean = lastPosition + gap.toLong() * count > Int.MAX_VALUE.toLong()

    /**
     * Finds the [occurrence]'th row in [items] mapping to [sourceTrackId].
     */
    fun findNthOccurrence(
        items: List<SourceTrackPlaylistPositionEntity>,
        sourceTrackId: Long,
        occurrence: Int,
    ): SourceTrackPlaylistPositionEntity? {
        // Occurrences are counted from zero. Returns null when fewer than occurrence + 1 rows
        // match.
        var idx = 0
        for (item in items) {
            if (item.sourceTrackId != sourceTrackId) continue
            if (idx == occurrence) return item
            idx++
        }
        return null
    }
}
