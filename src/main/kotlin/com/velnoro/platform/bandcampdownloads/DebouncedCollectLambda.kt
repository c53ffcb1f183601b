/*
 * Refreshes the worker's download list from its progress topic, skipping the first emission and
 * merging bursts within the debounce delay into one refresh.
 */
package com.velnoro.platform.bandcampdownloads

import com.velnoro.djlibrary.domain.core.TopicObserver
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop

class DebouncedCollectLambda(
    private val observer: TopicObserver,
    private val worker: BandcampDownloadWorker,
) {
    suspend operator fun invoke() {
        observer.observe(BandcampDownloadWorker.progressTopic())
            .drop(1)
            .debounce(BandcampDownloadWorker.debounceDelay())
            .collect { worker.refreshDownloads() }
    }
}
