package com.velnoro.platform.bandcampdownloads

// Suspends until a wake token arrives on wakeChannel.
private class ReceiveChannelLambda(private val worker: BandcampDownloadWorker) {
    suspend fun runSuspend(scope: kotlinx.coroutines.CoroutineScope) {
        // Each token wakes only one receiver.
        worker.wakeChannel.receive()
    }
}
