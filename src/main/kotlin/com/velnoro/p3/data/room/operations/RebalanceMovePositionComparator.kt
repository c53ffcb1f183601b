/*
 * Sorts playlist position entities ascending by their position value alone.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity

private class RebalanceMovePositionComparator : Comparator<SourceTrackPlaylistPositionEntity> {
    /**
     * Ties return zero, so a stable sort keeps entries with equal positions in input order.
     */
    override fun compare(
        o1: SourceTrackPlaylistPositionEntity,
        o2: SourceTrackPlaylistPositionEntity,
    ): Int = compareValues(o1.position, o2.position)
}
