/*
 * Suspends until collectionItems emits a state for which the service's shouldAwait returns true.
 */
package com.velnoro.app.domain.sync

import kotlinx.coroutines.flow.first

private class SyncRunnerAwaitFirst(
    private val service: BackgroundSyncService,
) {
    suspend fun awaitFirst() {
        service.collectionItems.first { state ->
            service.shouldAwait(state)
        }
    }
}
