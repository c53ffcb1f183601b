package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.TagEntity

/**
 * Tie-breaker layer that wraps a base [primary] comparator and falls back to
 * `tagIdAtSource` when primary returns 0. Lower value wins; null ranks first.
 */
class TagIdAtSourceTieBreaker(private val primary: Comparator<TagEntity>) : Comparator<TagEntity> {
    override fun compare(a: TagEntity, b: TagEntity): Int {
        val c = primary.compare(a, b)
        // Nesting order matters: wrapped around SourceIdTieBreaker, tagIdAtSource is consulted
        // only after sourceId also ties.
        return if (c != 0) c else compareValues(a.tagIdAtSource, b.tagIdAtSource)
    }
}
