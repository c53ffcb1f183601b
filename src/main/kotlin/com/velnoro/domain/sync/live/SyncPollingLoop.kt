package com.velnoro.domain.sync.live

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// ─── Sync trigger flow ────────────────────────────────────────────────────────
// Emits true every 30 seconds, forever.
internal class SyncPollingLoop {
    suspend fun startEmitting(collector: FlowCollector<Boolean>) {
        while (true) {
            // The delay comes first, so the first true arrives 30 seconds after start. The loop
            // only ends on cancellation.
            delay(30_000L)
            collector.emit(true)
        }
    }
}
