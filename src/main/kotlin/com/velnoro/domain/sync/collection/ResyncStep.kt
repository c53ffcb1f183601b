package com.velnoro.domain.sync.collection

/** Refreshes the preference sync with its default arguments. */
internal class ResyncStep(private val orchestrator: CollectionSyncOrchestrator) {
    suspend fun startSuspend() {
        // Holds no state, so every call triggers another refresh without deduplication.
        orchestrator.refreshPreferenceSync()
    }
}
