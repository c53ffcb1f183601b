package com.velnoro.data.sync

import com.velnoro.p3.data.room.entities.SourceInstanceEntity

/** Orders source instances by descending sync-key rank (higher rank first). */
internal class SyncKeyDescComparator : Comparator<SourceInstanceEntity> {
    /**
     * The arguments are swapped (b before a) to get descending rank; equal ranks return 0.
     */
    override fun compare(a: SourceInstanceEntity, b: SourceInstanceEntity): Int =
        SourceIdRanker.rankId(b.syncKey).compareTo(SourceIdRanker.rankId(a.syncKey))
}
