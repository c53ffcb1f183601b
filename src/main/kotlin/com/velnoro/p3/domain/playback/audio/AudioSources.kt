/*
 * Turns an audio file into an AudioSource. It first tries a FLAC reader when the file starts with
 * the FLAC marker. Otherwise it uses a file-backed source when the stream is PCM with a known
 * length, and fully decoded in-memory data for anything else. It also reports the byte length of a
 * FLAC file's marker and metadata blocks.
 */
package com.velnoro.p3.domain.playback.audio

import java.io.DataInputStream
import java.io.File
import javax.sound.sampled.AudioFormat

object AudioSources {
    fun open(file: File): AudioSource {
        require(file.isFile) { "Not a file: ${file.path}" }

        if (file.isFlac) {
            // A failure to build the FLAC source is swallowed here, so the generic path below gets
            // a chance at the same file.
            runCatching { FlacAudioSource(file) }.getOrNull()?.let { return it }
        }

        val opened = openAudio(file)
        try {
            val format = opened.stream.format
            // Only PCM with a positive frame count can be seeked by byte skipping later, so every
            // other format is decoded once into memory.
            if (format.isPcm && opened.stream.frameLength > 0) {
                return FileAudioSource(file, opened)
            }

            val buffered = opened.stream.toPcmSigned().use { decoded ->
                BufferedAudioSource(decoded.alignToFrames())
            }
            // The buffered source keeps the decoded data itself, so the temporary file is no
            // longer needed once decoding has finished.
            opened.tempFile?.delete()
            return buffered
        } catch (e: Throwable) {
            opened.stream.close()
            opened.tempFile?.delete()
            throw e
        }
    }

    fun getMetadataLength(file: File): Long = file.metadataLength

    private val AudioFormat.isPcm: Boolean
        get() = frameSize > 0 && (
            encoding == AudioFormat.Encoding.PCM_SIGNED ||
                encoding == AudioFormat.Encoding.PCM_UNSIGNED ||
                encoding == AudioFormat.Encoding.PCM_FLOAT
            )

    private val File.isFlac: Boolean
        get() = inputStream().use { input ->
            val bytes = ByteArray(4)
            // A file shorter than four bytes is not treated as FLAC.
            input.readNBytes(bytes, 0, bytes.size) == bytes.size &&
                String(bytes, Charsets.US_ASCII) == "fLaC"
        }

    // Marker plus all metadata blocks; a set high bit in a block header marks the last block.
    @get:JvmName("readMetadataLength")
    private val File.metadataLength: Long
        get() = DataInputStream(inputStream().buffered()).use { input ->
            input.skipNBytes(4)
            var length = 4L
            do {
                val header = input.readInt()
                // The low 24 bits hold the block size. For example, header 0x80000022 gives size
                // 34, adds 38 to length, and ends the loop because the int is negative.
                val size = header and 0x00ffffff
                length += 4 + size
                input.skipNBytes(size.toLong())
            } while (header >= 0)
            length
        }
}
