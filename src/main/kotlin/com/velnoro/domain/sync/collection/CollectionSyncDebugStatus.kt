package com.velnoro.domain.sync.collection

import com.velnoro.p3.domain.artwork.ArtworkBackupProgress

/**
 * What collection sync is doing, for the debug panel and the progress bar. Null fields are not
 * known; [CollectionSyncDebugger] keeps earlier values for them.
 */
data class CollectionSyncDebugStatus(
    val phase: Phase = Phase.IDLE,
    val detail: String? = null,
    val pending: Int? = null,
    val startedAt: Long? = null,
    val updatedAt: Long? = null,
    val message: String? = null,
    val retries: Int? = null,
    val quarantined: Int? = null,
    val currentProgress: CollectionSyncJobProgress? = null,
    val peakProgress: Float? = null,
    val sessionInfo: ArtworkBackupProgress? = null,
    val fraction: Float? = null,
) {
    enum class Phase {
        IDLE,
        QUEUED,
        PULLING,
        PUSHING,
        APPLYING_REMOTE,
        RECONCILING,
        SWEEPING,
        BACKING_UP_ARTWORK,
        BACKOFF,
        ERROR,
    }

    val isIdle: Boolean get() = phase == Phase.IDLE

    /** A phase that is doing work: not idle, failed or waiting out a backoff. */
    val isActive: Boolean get() = phase != Phase.IDLE && phase != Phase.ERROR && phase != Phase.BACKOFF

    val jobProgress: CollectionSyncJobProgress? get() = currentProgress

    val artworkProgress: ArtworkBackupProgress? get() = sessionInfo

    val progress: CollectionSyncProgress get() = toProgress(this)

    companion object {
        fun idle(): CollectionSyncDebugStatus = CollectionSyncDebugStatus(Phase.IDLE)
    }
}
