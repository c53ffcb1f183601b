package com.velnoro.p3.domain.playback.audio

import java.io.InputStream
import org.jflac.FLACDecoder

/**
 * An [InputStream] view of the PCM output of a FLAC decoder.
 *
 * Streams decoded frames one at a time. [first] is returned before any
 * further frame is read, so [input] and the [decoder]'s position must be the
 * stream state reached after [first]; [FLACDecoder.readNextFrame] returns
 * null at EOF.
 */
internal class FlacFrameInputStream(
    private val decoder: FLACDecoder,
    private val input: InputStream,
    first: ByteArray,
) : InputStream() {

    private var buffer = first
    private var readPos = 0
    private var bufferLength = first.size
    private var closed = false

    override fun read(): Int {
        val single = ByteArray(1)
        return if (read(single, 0, 1) < 0) -1 else single[0].toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0

        // Loops because a decoded frame may hold zero bytes; only EOF or close ends the stream.
        while (readPos >= bufferLength) {
            if (!fillBuffer()) return -1
        }

        val n = minOf(len, bufferLength - readPos)
        buffer.copyInto(b, off, readPos, readPos + n)
        readPos += n
        return n
    }

    /**
     * Counts only the bytes left in the current decoded frame, not what later frames will yield.
     */
    override fun available(): Int = bufferLength - readPos

    override fun close() {
        closed = true
        input.close()
    }

    private fun fillBuffer(): Boolean {
        // Once EOF or close is reached, no further frame is read, so every later read returns -1.
        if (closed) return false
        val frame = decoder.readNextFrame() ?: run {
            closed = true
            return false
        }
        val block = decoder.decodeFrame(frame, null)
        buffer = block.data
        bufferLength = block.len
        readPos = 0
        return true
    }
}
