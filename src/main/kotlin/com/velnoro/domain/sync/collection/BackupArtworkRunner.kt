package com.velnoro.domain.sync.collection

import com.velnoro.p3.domain.artwork.ArtworkBackup

/** Backs up cover images, reporting progress through the collector. */
internal class BackupArtworkRunner(
    private val artworkBackup: ArtworkBackup,
    private val orchestrator: CollectionSyncOrchestrator,
) {
    /**
     * A fresh collector is bound on each call, and every reported batch is recorded and published.
     */
    suspend fun startSuspend(): ArtworkBackup.Outcome =
        artworkBackup.backUpCovers(BackupArtworkCollector(orchestrator)::startWithBatch)
}
