/*
 * Sends pending downloads whenever the Boolean state later turns true; drop(1) skips the value the
 * StateFlow already holds when collection starts.
 */
package com.velnoro.platform.bandcampdownloads

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter

class DropFirstCollectLambda(
    private val source: StateFlow<Boolean>,
    private val worker: BandcampDownloadWorker,
) {
    suspend operator fun invoke() {
        source.drop(1).filter { it }.collect { worker.trySendPendingDownloads() }
    }
}
