package com.velnoro.domain.sync.collection

/** Runs the digest cycle; no-op when there is no digest sync. */
internal class PendingCollectionSync(private val orchestrator: CollectionSyncOrchestrator) {
    suspend fun startSuspend() {
        // When digestSync is null, the cycle is skipped and this returns normally.
        orchestrator.digestSync?.runDigestCycle()
    }
}
