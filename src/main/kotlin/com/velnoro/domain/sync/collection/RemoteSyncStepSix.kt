/*
 * Forwards the call to the shared orchestrator's settle, keeping no state beyond that reference.
 */
package com.velnoro.domain.sync.collection

/** Lets the orchestrator settle. */
internal class RemoteSyncStepSix(private val orchestrator: CollectionSyncOrchestrator) {
    suspend fun startSuspend() {
        orchestrator.settle()
    }
}
