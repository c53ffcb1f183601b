/*
 * Orders SourceTrackPlaylistPositionEntity values by ascending position, for use when sorting
 * them.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity

internal class PositionComparator : Comparator<SourceTrackPlaylistPositionEntity> {
    /**
     * Equal positions compare as zero, and no secondary key breaks the tie.
     */
    override fun compare(
        a: SourceTrackPlaylistPositionEntity,
        b: SourceTrackPlaylistPositionEntity,
    ): Int = a.position.compareTo(b.position)
}
