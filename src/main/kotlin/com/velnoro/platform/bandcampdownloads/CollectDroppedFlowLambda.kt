package com.velnoro.platform.bandcampdownloads

import kotlinx.coroutines.flow.drop

// Reports every state emission after the first one.
private class CollectDroppedFlowLambda(private val worker: BandcampDownloadWorker) {
    suspend fun runSuspend(scope: kotlinx.coroutines.CoroutineScope) {
        // Suspends here until the flow completes or the caller is cancelled.
        worker.statusSource.state.drop(1).collect(DeviceReportCollector(worker))
    }
}
