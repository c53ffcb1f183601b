package com.velnoro.app.domain.sync

import com.velnoro.domain.sync.collection.CollectionSyncItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow adapter that maps each [CollectionSyncItem] emission to its syncability flag.
 */
class SourceMappingFlow(
    private val flow: Flow<CollectionSyncItem>,
    private val service: BackgroundSyncService
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each upstream item is mapped and emitted in order, and upstream waits until the
        // downstream collector accepts each flag.
        flow.collect(SourceMappingCollector(collector, service))
    }
}
