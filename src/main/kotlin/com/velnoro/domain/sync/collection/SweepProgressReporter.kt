package com.velnoro.domain.sync.collection

import kotlin.jvm.internal.Ref

/** Advances the counter by the progress since the last report (reset when the name changes),
 *  publishes the sweep status, then runs the wrapped step. */
internal class SweepProgressReporter(
    private val orchestrator: CollectionSyncOrchestrator,
    private val currentName: Ref.ObjectRef<String?>,
    private val currentCount: Ref.IntRef,
    private val label: String,
    private val next: suspend () -> Unit,
) {
    suspend fun startWith(name: String, count: Int) {
        // A new name resets the baseline to zero, so its first count advances fully.
        if (name != currentName.element) {
            currentName.element = name
            currentCount.element = 0
        }
        // This is the delta since the last report: counts 3 then 7 advance by 3, then 4.
        orchestrator.progressTracker.recordRowsDone(count - currentCount.element)
        currentCount.element = count
        orchestrator.publishDebugStatus(
            CollectionSyncDebugStatus.Phase.SWEEPING,
            "$label \u00b7 $name \u00b7 pending ${orchestrator.pendingBacklog}",
        )
        next()
    }
}
