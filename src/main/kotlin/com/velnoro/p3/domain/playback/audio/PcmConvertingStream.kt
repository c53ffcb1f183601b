/*
 * Converts float PCM to 16-bit samples in two stages: reads from source fill rawBuffer,
 * convertNextChunk turns the whole frames there into pcmBuffer, and read serves bytes from
 * pcmBuffer until it runs out. rawBuffer keeps its rawCount unconverted bytes at its front, so a
 * partial frame waits there for more input. skip works through the same state: converted bytes
 * first, then whole raw frames, then the source.
 */
package com.velnoro.p3.domain.playback.audio

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Converts interleaved 32-bit float PCM frames from [source] to signed
 * 16-bit little-endian PCM, clamping each sample to [-1, 1].
 */
internal class PcmConvertingStream(
    private val source: InputStream,
    private val sourceFrameSize: Int,
    private val channels: Int,
    bigEndian: Boolean,
) : InputStream() {

    private val byteOrder = if (bigEndian) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN
    /**
     * Holds up to CHUNK_FRAMES source frames; for stereo float (frame size 8) that is 8192 bytes.
     */
    private val rawBuffer = ByteArray(sourceFrameSize * CHUNK_FRAMES)

    // Converted output; grown to fit the frames of a raw chunk.
    private var pcmBuffer = ByteArray(0)

    private var pcmPos = 0
    private var rawCount = 0
    private var pcmCount = 0

    private var endOfSource = false

    override fun read(): Int {
        val single = ByteArray(1)
        return if (read(single, 0, 1) < 0) -1 else single[0].toInt() and 0xFF
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // A read returns at most the bytes left in pcmBuffer, so it can return fewer than length.
        if (pcmPos >= pcmCount && !convertNextChunk()) return -1
        val n = minOf(length, pcmCount - pcmPos)
        pcmBuffer.copyInto(buffer, offset, pcmPos, pcmPos + n)
        pcmPos += n
        return n
    }

    override fun skip(bytesToSkip: Long): Long {
        // Two channels give 4 output bytes per frame, so skipping 10 bytes with nothing converted
        // skips 2 frames and 8 bytes.
        val outputFrameSize = channels * Short.SIZE_BYTES

        // Already converted bytes are discarded first.
        val fromTarget = minOf(bytesToSkip, (pcmCount - pcmPos).toLong()).toInt()
        pcmPos += fromTarget

        // The rest is skipped in whole frames: buffered source frames first,
        // then the source's own skip.
        val framesToSkip = (bytesToSkip - fromTarget) / outputFrameSize
        val bufferedFrames = minOf(framesToSkip, (rawCount / sourceFrameSize).toLong()).toInt()
        discardRaw(bufferedFrames * sourceFrameSize)
        var rawRemaining = (framesToSkip - bufferedFrames) * sourceFrameSize

        // Stops once the source skips nothing. A frame that is only partly skipped is not counted,
        // e.g. 12 bytes left of 8-byte frames removes 2 frames from the total.
        while (rawRemaining > 0) {
            val skipped = source.skip(rawRemaining)
            if (skipped <= 0) break
            rawRemaining -= skipped
        }
        // Frames the source did not skip are not counted.
        return fromTarget +
            (framesToSkip - (rawRemaining + sourceFrameSize - 1) / sourceFrameSize) * outputFrameSize
    }

    override fun close() {
        source.close()
    }

    private fun discardRaw(count: Int) {
        // Moves the unconsumed bytes to the front so later reads append at rawCount.
        rawBuffer.copyInto(rawBuffer, 0, count, rawCount)
        rawCount -= count
    }

    private fun convertNextChunk(): Boolean {
        // Reads until at least one whole frame is buffered or the source ends.
        while (!endOfSource && rawCount < sourceFrameSize) {
            val read = source.read(rawBuffer, rawCount, rawBuffer.size - rawCount)
            if (read < 0) endOfSource = true else rawCount += read
        }

        val availableFrames = rawCount / sourceFrameSize
        // At end of source, a trailing partial frame is dropped and read returns -1.
        if (availableFrames == 0) return false

        val convertedSize = availableFrames * channels * Short.SIZE_BYTES
        if (pcmBuffer.size < convertedSize) pcmBuffer = ByteArray(convertedSize)

        val raw = ByteBuffer.wrap(rawBuffer, 0, availableFrames * sourceFrameSize)
            .order(byteOrder)
        var outPos = 0
        repeat(availableFrames) { frame ->
            raw.position(frame * sourceFrameSize)
            repeat(channels) { _ ->
                val sample = (raw.float.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt()
                pcmBuffer[outPos++] = (sample and 0xFF).toByte()
                pcmBuffer[outPos++] = ((sample shr 8) and 0xFF).toByte()
            }
        }

        discardRaw(availableFrames * sourceFrameSize)
        pcmPos = 0
        pcmCount = convertedSize
        return true
    }

    private companion object {
        const val CHUNK_FRAMES = 1024
    }
}
