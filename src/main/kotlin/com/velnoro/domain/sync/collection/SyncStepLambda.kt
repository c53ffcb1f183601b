package com.velnoro.domain.sync.collection

/** Runs [step] and returns its reconcile outcome. */
internal class SyncStepLambda internal constructor(
    private val step: suspend () -> CollectionDigestReconciler.Outcome,
) {
    /**
     * Each call runs the step again; the outcome is not cached.
     */
    suspend fun runSuspend(): CollectionDigestReconciler.Outcome = step()
}
