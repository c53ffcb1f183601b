/*
 * Orders source track entities by ascending id; compareValues places a null id first.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackEntity

class ResolveSourceTrackIdsForAddsComparator : Comparator<SourceTrackEntity> {
    override fun compare(a: SourceTrackEntity, b: SourceTrackEntity) =
        compareValues(a.id, b.id)
}
