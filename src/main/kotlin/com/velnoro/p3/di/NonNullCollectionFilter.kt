package com.velnoro.p3.di

import com.velnoro.domain.sync.collection.CollectionSyncItem
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a `Flow<CollectionSyncItem?>` to a `Flow<Boolean>` that is true whenever the
 * current item is non-null.
 */
internal class NonNullCollectionFilter(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<CollectionSyncItem?> {

    /**
     * Emits one Boolean for every upstream value, including repeats of the same result.
     * Consecutive duplicates are not filtered.
     */
    override suspend fun emit(value: CollectionSyncItem?) {
        collector.emit(value != null)
    }
}
