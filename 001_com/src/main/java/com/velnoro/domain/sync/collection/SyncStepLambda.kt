package com.velnoro.domain.sync.collection

/** Runs [step] and returns its reconcile outcome. */
internal class SyncStepLambda internal constructor(
    private val step: suspend () -> CollectionDigestReconciler.ReconcileOutcome,
) {
    /**
     * Each call runs the step again; the outcome is not cached.
     */
    suspend fun runSuspend(): CollectionDigestReconciler.ReconcileOutcome = step()
}
