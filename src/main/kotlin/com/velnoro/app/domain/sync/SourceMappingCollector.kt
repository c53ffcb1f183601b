package com.velnoro.app.domain.sync

import com.velnoro.domain.sync.collection.CollectionSyncItem
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that maps a single [CollectionSyncItem] emission to a syncability flag.
 */
class SourceMappingCollector(
    private val collector: FlowCollector<Boolean>,
    private val service: BackgroundSyncService
) : FlowCollector<CollectionSyncItem> {
    override suspend fun emit(value: CollectionSyncItem) {
        // The check runs once per item before emitting, so an exception from isSyncable ends the
        // whole collection.
        collector.emit(service.isSyncable(value))
    }
}
