package com.velnoro.app.domain.sync

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that maps a nullable emission to a non-null flag.
 */
class NonNullCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<BackgroundSyncService.SyncResult?> {
    override suspend fun emit(value: BackgroundSyncService.SyncResult?) {
        // Only presence matters here, so the SyncResult's fields are never read.
        collector.emit(value != null)
    }
}
