package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity

/**
 * Orders tags so that those sourced from Tangle come before all others; the rest are tied
 * and left to a tie-breaker such as [SourceIdTieBreaker].
 */
class TagSourceOrder : Comparator<TagEntity> {
    /**
     * Only the not-Tangle flags are compared, so any two non-Tangle tags return 0 and need a
     * tie-breaker.
     */
    override fun compare(a: TagEntity, b: TagEntity): Int =
        compareValues(
            a.tagSource != SourceTypeEntity.Tangle,
            b.tagSource != SourceTypeEntity.Tangle,
        )
    // .Tangle=false, others=true → Tangle wins (false < true)
}
