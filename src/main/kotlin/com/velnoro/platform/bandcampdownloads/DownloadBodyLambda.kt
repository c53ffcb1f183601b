package com.velnoro.platform.bandcampdownloads

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

/**
 * Writes a response body to [sink] and reports progress to [onProgress] as a whole
 * percentage. Fails on a non-success status, and when fewer bytes arrived than the
 * response's content length announced.
 */
internal class DownloadBodyLambda(
    private val sink: ByteSink,
    private val onProgress: suspend (percent: Int) -> Unit,
) {
    suspend fun invoke(response: HttpResponse) {
        // Fails on the status before reading any body; a 404, for example, becomes "http_404".
        if (!response.status.isSuccess()) throw BandcampDownloadWorker.DownloadException("http_${response.status.value}")
        val total = response.contentLength()
        val channel: ByteReadChannel = response.bodyAsChannel()
        val buffer = ByteArray(64 * 1024)
        var downloaded = 0L
        var lastReportAt = TimeSource.Monotonic.markNow()
        // Starts at -1 so that even 0% differs from it and can be reported.
        var lastReportedPercent = -1
        withContext(Dispatchers.IO) {
            while (true) {
                val read = channel.readAvailable(buffer, 0, buffer.size)
                // -1 means the channel has ended. A read of 0 writes nothing and loops again.
                if (read == -1) break
                if (read > 0) {
                    sink.write(buffer, 0, read)
                    downloaded += read
                    // A missing or zero content length disables progress, which also keeps the
                    // division below from dividing by zero.
                    if (total != null && total > 0) {
                        val now = TimeSource.Monotonic.markNow()
                        // Integer division floors, e.g. 32768 of 65536 bytes gives 50; 100 only
                        // once every byte is in.
                        val percent = ((downloaded * 100) / total).toInt()
                        // Report only when the percentage moves, at most about every 100ms.
                        if (percent != lastReportedPercent && now - lastReportAt >= 100.milliseconds) {
                            lastReportAt = now
                            lastReportedPercent = percent
                            onProgress(percent)
                        }
                    }
                }
            }
        }
        // The sink is flushed so the whole body is on disk before it is read back.
        sink.flush()
        // Without a content length, any byte count is accepted. A body longer than announced also
        // counts as incomplete.
        if (total != null && downloaded != total) throw BandcampDownloadWorker.DownloadException("incomplete")
    }
}
