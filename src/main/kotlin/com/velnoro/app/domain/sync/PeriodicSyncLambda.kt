/*
 * Waits briefly, then asks the service for the pending lists under this id and applies them; if
 * none are returned, nothing is applied.
 */
package com.velnoro.app.domain.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class PeriodicSyncLambda(
    private val listsToCount: ListsToCount,
    private val service: BackgroundSyncService,
    private val id: Long,
) {
    suspend fun start(scope: CoroutineScope) {
        // Waits 2000 ms when all lists are counted, otherwise 150 ms.
        delay(
            if (listsToCount.isAll()) {
                2000L
            } else {
                150L
            },
        )

        val pending =
            service.pendingLists(
                syncStore = service.syncStore,
                id = id,
            ) ?: return

        service.applyPending(id, pending)
    }
}
