package com.velnoro.domain.sync.collection

/** Runs the digest catch-up of the orchestrator. */
internal class PendingCollectionSync(private val orchestrator: CollectionSyncOrchestrator) {
    suspend fun startSuspend() {
        orchestrator.catchUpDigests(orchestrator.collectionDigestSync)
    }
}
