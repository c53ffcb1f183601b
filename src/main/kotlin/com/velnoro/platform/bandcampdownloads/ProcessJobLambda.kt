/*
 * Binds a job DTO and key, then passes them with the active-download holder to the worker's
 * processJob when run.
 */
package com.velnoro.platform.bandcampdownloads

import com.velnoro.platform.bandcampdownloads.BandcampDownloadWorker.ActiveDownload

private class ProcessJobLambda(
    private val worker: BandcampDownloadWorker,
    private val dto: DownloadJobDto,
    private val key: String,
) {
    suspend fun runSuspend(jobHolder: ActiveDownload) {
        worker.processJob(dto, key, jobHolder)
    }
}
