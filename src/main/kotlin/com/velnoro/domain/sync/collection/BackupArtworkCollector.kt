package com.velnoro.domain.sync.collection

import com.velnoro.p3.domain.artwork.ArtworkBackupProgress

/** Records the artwork backup progress and publishes it as debug status. */
internal class BackupArtworkCollector(private val orchestrator: CollectionSyncOrchestrator) {
    suspend fun startWithBatch(batch: ArtworkBackupProgress?) {
        // This runs before the null check, so the debugger also receives null batches, but only non-null
        // ones publish status.
        orchestrator.pushDebugger.updateSessionInfo(batch)
        batch?.let {
            orchestrator.publishDebugStatus(
                CollectionSyncDebugStatus.Phase.BACKING_UP_ARTWORK,
                "${batch.done} / ${batch.total} covers",
            )
        }
    }
}
