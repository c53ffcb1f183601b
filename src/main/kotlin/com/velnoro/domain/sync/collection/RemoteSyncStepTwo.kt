package com.velnoro.domain.sync.collection

/** Runs the backup sync step. */
internal class RemoteSyncStepTwo(private val orchestrator: CollectionSyncOrchestrator) {
    /**
     * Failures from the backup sync are not caught here and reach the caller.
     */
    suspend fun startSuspend() {
        orchestrator.backupSync.syncAll()
    }
}
