/*
 * Sorts playlist position rows by ascending position through compareValues, so a null position
 * comes before any value.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity

class AssignPlaylistPositionsComparator : Comparator<SourceTrackPlaylistPositionEntity> {
    override fun compare(a: SourceTrackPlaylistPositionEntity, b: SourceTrackPlaylistPositionEntity) =
        compareValues(a.position, b.position)
}
