package com.velnoro.p3.domain.playback.audio

import java.io.ByteArrayInputStream
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream

/**
 * An [AudioSource] that can be reopened at arbitrary frames: it reads the
 * whole content of [buffered] into memory. Closing it closes [buffered].
 */
class BufferedAudioSource(
    private val buffered: AudioInputStream,
) : AudioSource {

    /**
     * The whole stream is read at construction, so memory grows with its length.
     */
    private val data = buffered.readAllBytes()
    override val format: AudioFormat = buffered.format
    /**
     * A trailing partial frame is not counted.
     */
    override val frameLength = data.size.toLong() / format.frameSize
    override fun openAt(sample: Long): AudioInputStream {
        // The offset never exceeds data.size, because frameLength * frameSize <= data.size.
        val offset = (sample.coerceIn(0, frameLength) * format.frameSize).toInt()
        return AudioInputStream(
            ByteArrayInputStream(
                data,
                offset,
                data.size - offset,
            ),
            format,
            frameLength - offset / format.frameSize,
        )
    }

    override fun close() {
        buffered.close()
    }
}
