package com.velnoro.data.sync

import com.velnoro.p3.data.room.entities.SourceInstanceEntity

/** Wraps [delegate] with a final syncKey tie-break so ordering is deterministic. */
internal class TieBreakComparator(
    private val delegate: Comparator<SourceInstanceEntity>,
) : Comparator<SourceInstanceEntity> {
    override fun compare(a: SourceInstanceEntity, b: SourceInstanceEntity): Int {
        val byDelegate = delegate.compare(a, b)
        // Zero is returned only when the delegate ties and both syncKeys are equal; ties otherwise
        // fall back to ascending syncKey.
        return if (byDelegate != 0) byDelegate else a.syncKey.compareTo(b.syncKey)
    }
}
