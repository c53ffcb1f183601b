package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.EntityRecord

/**
 * A collection update delivered by a [CollectionUpdateFeed].
 */
sealed interface CollectionUpdate {
    /**
     * A batch of records together with the highest server sequence they cover.
     */
    data class Records(
        val records: List<EntityRecord>,
        val highestServerSeq: Long,
    ) : CollectionUpdate

    /**
     * A wake signal without records, carrying only the highest server sequence.
     */
    data class Hint(val highestServerSeq: Long) : CollectionUpdate
}
