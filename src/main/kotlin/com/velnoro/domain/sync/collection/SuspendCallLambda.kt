package com.velnoro.domain.sync.collection

/** Suspends on the preferences write gate and returns its result. */
internal class SuspendCallLambda(
    private val orchestrator: CollectionSyncOrchestrator,
) {
    /**
     * The gate's result is returned unchanged, and its failures reach the caller.
     */
    suspend fun runWith(): Boolean = orchestrator.inboundApplyEngine.awaitWriteGate()
}
