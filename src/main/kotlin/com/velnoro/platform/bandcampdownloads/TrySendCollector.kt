package com.velnoro.platform.bandcampdownloads

import kotlinx.coroutines.flow.FlowCollector

// Flow.collect lambda that sends a wake token to wakeChannel.
private class TrySendCollector(private val worker: BandcampDownloadWorker) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // trySend never suspends; on a full or closed channel the token is dropped.
        worker.wakeChannel.trySend(Unit)
    }
}
