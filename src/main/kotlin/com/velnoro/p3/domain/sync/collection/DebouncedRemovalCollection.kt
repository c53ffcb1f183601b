package com.velnoro.p3.domain.sync.collection

import com.velnoro.data.sync.SyncedSourcesStore
import com.velnoro.domain.sync.collection.CollectionSyncDriver
import kotlinx.coroutines.flow.debounce

/**
 * Collects the store's flow into [driver], debounced by the driver's
 * configured [CollectionSyncDriverConfig.debounce].
 */
internal suspend fun collectDebouncedRemovals(
    store: SyncedSourcesStore,
    driver: CollectionSyncDriver,
) {
    // Only the last emission after a quiet debounce window reaches drainCycle.
    store.awaitingRemovals
        .debounce(driver.config.debounce)
        .collect { driver.drainCycle(it) }
}
