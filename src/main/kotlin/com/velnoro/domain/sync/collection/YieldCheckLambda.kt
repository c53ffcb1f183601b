package com.velnoro.domain.sync.collection

/**
 * Captures marked rows through [digestSync]. [yieldToPlatformSync] decides whether to consult
 * [CollectionSyncOrchestrator.yieldingToPlatformSync] at the call time or to skip that check.
 */
internal class YieldCheckLambda internal constructor(
    private val digestSync: CollectionDigestSync,
    private val yieldToPlatformSync: Boolean,
    private val orchestrator: CollectionSyncOrchestrator,
) {
    suspend fun runSuspend(): Int {
        // Without yielding requested, the capture never yields to a platform sync.
        return digestSync.captureMarkedRows(
            shouldYield = if (yieldToPlatformSync) {
                // A bound reference, so the orchestrator's flag is read each time the capture
                // checks, not once here.
                orchestrator::yieldingToPlatformSync
            } else {
                ::alwaysFalse
            },
        )
    }

    private fun alwaysFalse(): Boolean = false
}
