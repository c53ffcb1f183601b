/*
 * Plays an AudioSource through a SourceDataLine on a dedicated daemon thread. The public methods
 * change flags under one lock and notify; the thread applies them in step while holding that lock,
 * and wait releases it. The reported position is the start frame of the current stream plus the
 * frames the line has played since that stream was opened. The onFinished and onError callbacks
 * run on the playback thread.
 */
package com.velnoro.p3.domain.playback.audio

import java.io.Closeable
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine

class PcmPlayer(
    private val source: AudioSource,
    private val onFinished: () -> Unit,
    private val onError: (Throwable) -> Unit,
) : Closeable {
    private val format = source.format
    private val frameSize = format.frameSize
    private val line: SourceDataLine = AudioSystem.getSourceDataLine(format)
    private val lock = Object()
    private var stream: AudioInputStream? = null
    private var playing = false
    private var closed = false
    /**
     * Set by seek and consumed by the playback thread. While it is set, getPosition reports it
     * directly.
     */
    private var pendingSeek: Long? = null
    private var baseFrame = 0L
    /**
     * The line's frame counter at the last reopen, so that linePosition restarts from zero.
     */
    private var lineStartFrame = 0L
    private var framesWritten = 0L
    private var endOfStream = false
    private val thread: Thread

    init {
        try {
            // The line buffer holds about 250 ms of audio. At 44100 Hz with 4-byte frames, that is
            // 11025 frames, or 44100 bytes.
            line.open(format, (format.frameRate * LINE_BUFFER_MS / 1000).toInt() * frameSize)
            stream = source.openAt(0)
        } catch (e: Throwable) {
            line.close()
            throw e
        }

        thread = Thread(::playLoop, "pcm-line-playback").apply {
            isDaemon = true
            start()
        }
    }

    fun getPosition(): Long {
        synchronized(lock) {
            return pendingSeek ?: (baseFrame + linePosition)
        }
    }

    fun play() {
        synchronized(lock) {
            playing = true
            line.start()
            lock.notifyAll()
        }
    }

    fun pause() {
        synchronized(lock) {
            playing = false
            line.stop()
        }
    }

    fun seek(position: Long) {
        synchronized(lock) {
            pendingSeek = position.coerceAtLeast(0)
            lock.notifyAll()
        }
    }

    override fun close() {
        synchronized(lock) {
            closed = true
            lock.notifyAll()
        }

        // Callbacks run on the playback thread, so a close from inside one must not join its own
        // thread.
        if (Thread.currentThread() !== thread) {
            thread.join()
        }

        line.close()
        source.close()
    }

    private val linePosition: Long
        get() = (line.longFramePosition - lineStartFrame).coerceIn(0, framesWritten)

    private fun playLoop() {
        // The buffer is at least 1024 frames, even when the line buffer is smaller.
        val buffer = ByteArray(maxOf(line.bufferSize, frameSize * 1024))

        try {
            while (true) {
                val shouldStop = synchronized(lock) {
                    if (closed) return@synchronized true
                    step(buffer)
                    false
                }
                if (shouldStop) break
            }
        } catch (e: Exception) {
            synchronized(lock) {
                playing = false
                line.stop()
            }
            onError(e)
        } finally {
            synchronized(lock) {
                // The current stream is closed however the loop ends.
                stream?.close()
            }
        }
    }

    private fun step(buffer: ByteArray) {
        pendingSeek?.let { reopenAt(it) }

        when {
            !playing -> lock.wait()

            endOfStream -> {
                // At end of stream, the loop keeps waiting while the line still has unplayed
                // frames, and finishes only once the line has drained.
                if (linePosition < framesWritten && line.available() < line.bufferSize) {
                    lock.wait(PLAYBACK_WAIT_MS)
                } else {
                    finishPlayback()
                }
            }

            else -> {
                // The writable size is rounded down to whole frames. For example, 1003 bytes with
                // 4-byte frames gives 1000.
                val writable = line.available().let { it - it % frameSize }
                if (writable <= 0) {
                    lock.wait(PLAYBACK_WAIT_MS)
                } else {
                    val byteCount = readPcm(buffer, minOf(writable, buffer.size))
                    if (byteCount <= 0) {
                        endOfStream = true
                    } else {
                        line.write(buffer, 0, byteCount)
                        framesWritten += byteCount / frameSize
                    }
                }
            }
        }
    }

    private fun readPcm(buffer: ByteArray, length: Int): Int {
        val current = stream ?: return -1
        var total = 0

        // Reading continues until at least one whole, frame-aligned chunk is read, the length is
        // filled, or the stream ends.
        while (total < frameSize || total % frameSize != 0) {
            val read = current.read(buffer, total, length - total)
            if (read < 0) break
            total += read
            if (total >= length) break
        }

        // Only whole frames are returned. For example, 10 bytes with 4-byte frames returns 8.
        return total - total % frameSize
    }

    private fun reopenAt(position: Long) {
        pendingSeek = null
        line.stop()
        // Flushing drops the audio still queued from the old position.
        line.flush()
        stream?.close()
        // The field is cleared before reopening, so if openAt throws, the finally block does not
        // close the old stream a second time.
        stream = null
        stream = source.openAt(position)
        baseFrame = position
        lineStartFrame = line.longFramePosition
        framesWritten = 0
        endOfStream = false

        if (playing) {
            line.start()
        }
    }

    private fun finishPlayback() {
        playing = false
        line.stop()
        // Queuing a seek to 0 makes the next play restart from the beginning, and getPosition
        // reports 0 in the meantime.
        pendingSeek = 0
        onFinished()
    }

    private companion object {
        const val LINE_BUFFER_MS = 250
        const val PLAYBACK_WAIT_MS = 10L
    }
}
