/*
 * Orders source track entities ascending by id.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackEntity

private class ReplacePlaylistPositionsIdComparator : Comparator<SourceTrackEntity> {
    /**
     * Equal ids compare as zero; no other field breaks ties.
     */
    override fun compare(o1: SourceTrackEntity, o2: SourceTrackEntity): Int =
        compareValues(o1.id, o2.id)
}
