/*
 * Forwards the call to the shared orchestrator's pushOutbox, adding no logic of its own.
 */
package com.velnoro.domain.sync.collection

/** Pushes the pending batch. */
internal class RemoteSyncStepSeven(private val orchestrator: CollectionSyncOrchestrator) {
    suspend fun startSuspend() {
        orchestrator.pushOutbox()
    }
}
