package com.velnoro.p3.domain.playback.audio

import java.io.EOFException
import java.io.File
import java.io.IOException
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import org.jflac.FLACDecoder
import org.jflac.io.RandomFileInputStream

/**
 * An [AudioSource] backed by a FLAC file.
 *
 * Seeking binary-searches the file for a frame that starts at or before the
 * target sample. A candidate position is accepted only if a frame parses
 * there and the next frame parses right after it (or the candidate ends the
 * stream). From there the frames are read forward up to the one holding the
 * target sample, whose decoded audio is cut at that sample.
 *
 * The STREAMINFO block must give a known sample count (checked at
 * construction).
 */
internal class FlacAudioSource(
    private val file: File,
) : AudioSource {

    // File offset where the audio frames begin.
    private val audioStart = AudioSources.getMetadataLength(file)
    private val sourceFormat: AudioFormat
    private val totalSamples: Long
    override val format: AudioFormat

    init {
        val input = RandomFileInputStream(file)
        try {
            val decoder = FLACDecoder(input).apply { readMetadata() }
            val info = decoder.streamInfo
                ?: throw IllegalArgumentException("FLAC without STREAMINFO: ${file.path}")
            // A zero count means the length is unknown, and both the seek bounds and frameLength
            // depend on it.
            require(info.totalSamples > 0) { "FLAC with unknown length: ${file.path}" }
            sourceFormat = info.audioFormat
            totalSamples = info.totalSamples
        } finally {
            input.close()
        }
        // The format of the streams handed out by openAt.
        format = openAt(0).use { it.format }
    }

    override val frameLength: Long get() = totalSamples

    override fun openAt(sample: Long): AudioInputStream {
        // Out-of-range targets are clamped, so a target at or past the end gives an empty stream.
        val start = sample.coerceIn(0, totalSamples)

        val input = RandomFileInputStream(file)
        try {
            val decoder = FLACDecoder(input).apply { readMetadata() }

            val frames = if (start >= totalSamples) {
                // Nothing left to decode: an empty, already closed stream.
                FlacFrameInputStream(decoder, input, ByteArray(0)).apply { close() }
            } else {
                // Decode the block containing the target sample; the
                // stream decodes the rest of the file after it.
                FlacFrameInputStream(decoder, input, seekToSample(decoder, input, start))
            }

            // The length is in sample frames, counted from the clamped start.
            return toPcmSigned(
                AudioInputStream(
                    frames,
                    sourceFormat,
                    totalSamples - start,
                ),
            )
        } catch (e: Throwable) {
            // No stream was handed out, so the handle is released here; on success the returned
            // stream owns it.
            input.close()
            throw e
        }
    }

    override fun close() {
        // Each stream returned by openAt owns its own file handle.
    }

    /**
     * Finds the first frame whose block contains [sample] and returns its
     * decoded audio, sliced at the sample. Leaves the decoder's position
     * after that frame, ready to read the following ones.
     */
    private fun seekToSample(
        decoder: FLACDecoder,
        input: RandomFileInputStream,
        sample: Long,
    ): ByteArray {
        // The search starts at the first audio frame, so a target of 0 decodes from there with no
        // probing.
        var low = audioStart
        var high = file.length()

        // Narrow [low, high) down to LANDMARK_WINDOW bytes, keeping `low` at
        // a frame that starts at or before `sample`.
        if (sample > 0) {
            // Probes parse with a decoder of their own: jflac counts every frame it reads towards
            // the stream's length, and stops looking for frames once that count is reached.
            input.seek(0)
            val prober = FLACDecoder(input).apply { readMetadata() }
            while (high - low > LANDMARK_WINDOW) {
                val mid = low + (high - low) / 2
                val landmark = probeFrameAt(prober, input, mid)
                if (landmark != null && landmark.first <= sample) {
                    // The confirmed frame's offset is at or past mid, so the window shrinks from
                    // below.
                    low = landmark.second
                } else {
                    // Either no frame was confirmed or the frame starts after the target, so only
                    // the lower half is kept.
                    high = mid
                }
            }
        }

        input.seek(low)
        // Drops bits buffered from the previous position so that parsing starts exactly at low.
        decoder.bitInputStream.reset()
        while (true) {
            val frame = decoder.readNextFrame()
                ?: throw EOFException("FLAC ended before sample $sample: ${file.path}")
            val header = frame.header
            // Frames ending at or before the target are skipped whole. For example, a frame at
            // 4096 with 4096 samples ends at 8192, so a target of 8192 skips it.
            if (header.sampleNumber + header.blockSize <= sample) {
                continue
            }
            if (header.sampleNumber > sample) {
                // The first frame read at low already starts past the target, so the search left
                // low too far forward.
                throw IOException("FLAC seek overshot sample $sample: ${file.path}")
            }
            val block = decoder.decodeFrame(frame, null)
            // The cut is in bytes. For example, target 5000 in a frame starting at 4096, with a
            // 4-byte frame size, cuts at 904 * 4 = 3616.
            return block.data.copyOfRange(
                ((sample - header.sampleNumber) * sourceFormat.frameSize).toInt(),
                block.len,
            )
        }
    }

    /**
     * Tries to parse a frame whose header starts at or after [startPos].
     * Returns the frame's first sample and its file offset, or null if no
     * frame was confirmed within [PROBE_ATTEMPTS] attempts.
     */
    private fun probeFrameAt(
        decoder: FLACDecoder,
        input: RandomFileInputStream,
        startPos: Long,
    ): Pair<Long, Long>? {
        var pos = startPos
        repeat(PROBE_ATTEMPTS) {
            input.seek(pos)
            decoder.bitInputStream.reset()
            try {
                // Running out of frames means there is nothing to confirm at or past this offset.
                val firstFrame = decoder.readNextFrame() ?: return null
                val header = firstFrame.header ?: return null
                val firstSample = header.sampleNumber
                val endSample = firstSample + header.blockSize

                // The next frame must start exactly where this one ends.
                val next = decoder.readNextFrame()?.header
                // A single parsed header can be a false sync. Requiring a contiguous successor, or
                // an exact end of stream, confirms it.
                if (next != null && next.sampleNumber == endSample ||
                    next == null && endSample == totalSamples
                ) {
                    return firstSample to pos
                }
            } catch (e: EOFException) {
                // End of file means no later attempt in this probe can find a frame.
                return null
            } catch (e: IOException) {
                // No valid frame here; keep searching.
            } catch (e: RuntimeException) {
                // No valid frame here; keep searching.
            }
            // False sync: resume searching past the bytes just read.
            pos += maxOf(decoder.bitInputStream.totalBytesRead, 1)
        }
        return null
    }

    private companion object {
        // The binary search stops once the window is this small.
        const val LANDMARK_WINDOW = 64 * 1024L

        // Number of positions tried by one probe.
        const val PROBE_ATTEMPTS = 16
    }
}
