package com.velnoro.app.domain.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow adapter that maps each nullable [BackgroundSyncService.SyncResult] emission to a non-null flag.
 */
class NonNullFlow(
    private val flow: Flow<BackgroundSyncService.SyncResult?>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A null result becomes false, and any non-null result becomes true whatever it contains.
        flow.collect(NonNullCollector(collector))
    }
}
