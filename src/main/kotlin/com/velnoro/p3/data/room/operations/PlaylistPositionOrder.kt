/*
 * Sorts playlist position rows by ascending position value.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity

/**
 * Orders playlist position rows by ascending position.
 */
class PlaylistPositionOrder : Comparator<SourceTrackPlaylistPositionEntity> {
    /**
     * Rows with equal positions compare as 0, so a stable sort keeps them in their input order.
     */
    override fun compare(a: SourceTrackPlaylistPositionEntity, b: SourceTrackPlaylistPositionEntity): Int =
        compareValues(a.position, b.position)
}
