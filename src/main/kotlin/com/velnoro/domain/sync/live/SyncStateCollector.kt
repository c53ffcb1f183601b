package com.velnoro.domain.sync.live

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

// ─── Sync state holder ────────────────────────────────────────────────────────
// On each emission, consumes the pending-sync flag and runs a sync pass.
internal class SyncStateCollector(
    private val state: MutableStateFlow<Boolean>,
    private val outer: LiveSyncEngine
) : FlowCollector<Boolean> {
    /**
     * isEnabled is not read. Only the stored flag decides what the sync pass receives.
     */
    suspend fun updateState(isEnabled: Boolean) {
        // ── Flag consume (CAS) ────────────────────────────────────────────────
        // Atomically read the flag and clear it via compareAndSet, so a flag
        // set while we're syncing is never wiped.
        var previous: Boolean
        do {
            previous = state.value
        } while (!state.compareAndSet(previous, false))

        // ── Retry-wrapped sync ────────────────────────────────────────────────
        // Any exception that escapes runWithRetry falls through to the finally
        // block, which restores the flag so the next poll gets another chance.
        var ranSync = false
        try {
            // runSyncPass gets the value taken before clearing, which is false when nothing was
            // pending.
            outer.runWithRetry {
                ranSync = outer.runSyncPass(previous)
            }
        } finally {
            // ── Flag restore ─────────────────────────────────────────────────
            // Restore only if it was set going in AND the sync pass didn't
            // report completion (it returned false or threw).
            if (previous && !ranSync) state.value = true
        }
    }

    /**
     * The whole pass, retries included, runs before emit returns, so the upstream emitter is
     * suspended meanwhile.
     */
    override suspend fun emit(value: Boolean) {
        updateState(value)
    }
}
