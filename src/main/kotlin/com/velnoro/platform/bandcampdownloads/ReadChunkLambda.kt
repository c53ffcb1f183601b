/*
 * Copies a byte channel into a sink chunk by chunk, counting bytes and reporting throttled percent
 * progress, then flushes once input ends. The count, last percent and time mark are public vars
 * updated in place.
 */
package com.velnoro.platform.bandcampdownloads

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import kotlin.time.TimeSource

class ReadChunkLambda(
    private val channel: ByteReadChannel,
    private val buffer: ByteArray,
    private val sink: ByteSink,
    var bytesRead: Long,
    private val totalSize: Long?,
    var lastPercent: Int,
    var lastMark: TimeSource.Monotonic.ValueTimeMark,
    private val onProgress: suspend (percent: Int) -> Unit,
) {
    suspend operator fun invoke() {
        while (true) {
            val read = channel.readAvailable(buffer, 0, buffer.size)
            // A negative count marks end of input; zero means nothing arrived, so the loop reads
            // again.
            if (read < 0) {
                break
            } else if (read == 0) {
                continue
            }
            sink.write(buffer, 0, read)
            bytesRead += read
            // With 512 of 2048 bytes read, percent is 25; unknown or zero size gives -1.
            val percent = if (totalSize != null && totalSize > 0) {
                ((bytesRead * 100) / totalSize).toInt()
            } else {
                -1
            }
            // Throttle progress updates by percentage and by elapsed time.
            if (percent > lastPercent &&
                lastMark.elapsedNow() > BandcampDownloadWorker.progressInterval()
            ) {
                lastPercent = percent
                lastMark = TimeSource.Monotonic.markNow()
                // Clamped to 0..99, so this loop never reports 100.
                onProgress(percent.coerceIn(0, 99))
            }
        }
        sink.flush()
    }
}
