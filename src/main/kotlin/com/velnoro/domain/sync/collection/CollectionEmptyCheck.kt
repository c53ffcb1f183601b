package com.velnoro.domain.sync.collection

/** Reports whether the collection is empty. */
internal class CollectionEmptyCheck(private val orchestrator: CollectionSyncOrchestrator) {
    suspend fun startSuspend(): Boolean = orchestrator.isCollectionEmpty()
}
