/*
 * Collects string emissions and, for each one, asks the worker to post a report, without using the
 * emitted text.
 */
package com.velnoro.platform.bandcampdownloads

import kotlinx.coroutines.flow.FlowCollector

// Report failures are logged by exception type only.
internal class DeviceReportCollector(private val worker: BandcampDownloadWorker) : FlowCollector<String> {
    override suspend fun emit(text: String) {
        // Any Throwable from postReport is swallowed here, so emit returns normally and collection
        // goes on.
        try {
            worker.postReport()
        } catch (e: Throwable) {
            worker.logger.debug("BandcampDownloadWorker") { describeFailure(e) }
        }
    }

    private fun describeFailure(e: Throwable): String = "Device report failed: ${e::class.simpleName}"
}
