package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.TagEntity

/**
 * Tie-breaker: among entities the [primary] comparator ranks equal, orders by ascending
 * `sourceId`.
 */
class SourceIdTieBreaker(private val primary: Comparator<TagEntity>) : Comparator<TagEntity> {
    override fun compare(a: TagEntity, b: TagEntity): Int {
        val c = primary.compare(a, b)
        // A nonzero primary result is kept, so sourceId only orders rows the primary ties.
        return if (c != 0) c else compareValues(a.sourceId, b.sourceId)
    }
}
