/*
 * Serves PCM audio from a file, using the temporary copy when one exists. The stream opened at
 * construction is kept until the first openAt call, so a start at frame 0 reuses it. Every other
 * position reopens the file and skips ahead byte-wise.
 */
package com.velnoro.p3.domain.playback.audio

import java.io.File
import javax.sound.sampled.AudioInputStream

internal class FileAudioSource(
    file: File,
    opened: OpenedAudioInputStream,
) : AudioSource {
    private val tempFile = opened.tempFile
    private val file = tempFile ?: file
    private val frameSize = opened.stream.format.frameSize
    override val frameLength = opened.stream.frameLength
    private var pendingStream: AudioInputStream? = opened.stream.toPcmSigned()
    override val format = pendingStream!!.format

    override fun openAt(position: Long): AudioInputStream {
        pendingStream?.let {
            pendingStream = null
            // The kept stream is handed out only once; a later call always reopens the file.
            if (position == 0L) return it
            it.close()
        }

        return openAudio(file).stream.run {
            try {
                // The position is clamped to the valid frame range and converted to bytes. For
                // example, frame 100 with 4-byte frames skips 400 bytes.
                var bytesToSkip = position.coerceIn(0, frameLength) * frameSize
                while (bytesToSkip > 0) {
                    val skipped = skip(bytesToSkip)
                    // A skip that makes no progress ends the loop, so a short file cannot spin
                    // forever.
                    if (skipped <= 0) break
                    bytesToSkip -= skipped
                }
                toPcmSigned()
            } catch (e: Throwable) {
                close()
                throw e
            }
        }
    }

    override fun close() {
        pendingStream?.close()
        pendingStream = null
        tempFile?.delete()
    }
}
