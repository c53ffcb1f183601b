package com.velnoro.domain.sync.collection

/** Prunes dirty collection entries for the given keys while the sweep control stays active. */
internal class StaleEntryPurge(
    private val orchestrator: CollectionSyncOrchestrator,
    private val keys: Set<Long>,
) {
    /**
     * Because it is passed as a lambda, isActive is checked each time the prune calls it.
     */
    suspend fun startSuspend(): Int =
        orchestrator.backupSync.pruneCollectionDirty(keys) { orchestrator.sweepControl.isActive() }
}
