package com.velnoro.domain.sync.collection

/** Runs one sync cycle of the orchestrator. */
internal class RemoteSyncStepThree(private val orchestrator: CollectionSyncOrchestrator) {
    /**
     * Holds no state, so every call starts another full sync cycle.
     */
    suspend fun startSuspend() {
        orchestrator.runSyncCycle()
    }
}
