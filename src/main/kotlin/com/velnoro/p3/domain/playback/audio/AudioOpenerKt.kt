package com.velnoro.p3.domain.playback.audio

import com.velnoro.p3.platform.filesync.AudioFormatDetector
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.ServiceLoader
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.UnsupportedAudioFileException
import javax.sound.sampled.spi.AudioFileReader
import com.jcraft.jogg.Packet
import com.jcraft.jogg.Page
import com.jcraft.jogg.StreamState
import com.jcraft.jogg.SyncState
import com.jcraft.jorbis.Block
import com.jcraft.jorbis.Comment
import com.jcraft.jorbis.DspState
import com.jcraft.jorbis.Info

/**
 * Opens [file] as an [AudioInputStream] for decoded PCM playback (JVM / javax.sound).
 *
 * Strategy:
 * 1. Read the first bytes and identify the format with [AudioFormatDetector].
 * 2. If the detected format contradicts the extension hint, copy the file to a temp file with the
 *    detected suffix and open that copy; if it cannot be opened, the copy is deleted and the
 *    original file is opened instead.
 * 3. Try the javax.sound.sampled.spi.AudioFileReader services, narrowed to the hinted codec family
 *    (the jaad AAC reader gets an [Mp4MaskingInputStream] for m4a).
 * 4. Fall back to AudioSystem.getAudioInputStream(file) for anything unrecognized.
 */
private val cachedReaders: List<javax.sound.sampled.spi.AudioFileReader> by lazy {
    // Loaded once, on first use; later service changes are not seen.
    loadReaderServices()
}

/**
 * Codec family (matching the format hint) → substrings that identify the family's
 * AudioFileReader implementations by class name.
 */
private val codecAliases = mapOf(
    "wav" to listOf("wave"),
    "aiff" to listOf("aiff"),
    "mp3" to listOf("mpeg"),
    "aac" to listOf("aac"),
    "m4a" to listOf("aac", "alac"),
    "ogg" to listOf("vorbis"),
    "flac" to listOf("flac"),
)

fun toPcmSigned(stream: AudioInputStream): AudioInputStream {
    // Encodings named AAC or ALAC, or containing "apple lossless", are decoded to PCM_SIGNED
    // first; float PCM goes through the converting stream instead of AudioSystem.
    val input = if (isAppleLossless(stream.format)) {
        decodeToPcm(stream)
    } else if (isFloatPcm(stream.format)) {
        floatToPcm(stream)
    } else stream
    if (isSignedPcm16LittleEndian(input.format)) return input
    // Normalize to signed 16-bit little-endian at the input's own sample rate and channel count.
    //
    // Try the direct transcode first. If it fails, decode to PCM_SIGNED and transcode that;
    // any failure on this path rethrows the original error.
    return try {
        transcodeToPcm(input)
    } catch (e: IllegalArgumentException) {
        // Decoding to PCM_SIGNED cannot help a stream that already has that encoding, so the
        // original error is rethrown.
        if (input.format.encoding == AudioFormat.Encoding.PCM_SIGNED) throw e
        // Decoding is only a second attempt; if it or the following transcode fails, the caller
        // sees the first transcode error, not the later one.
        val decoded = try { decodeToPcm(input) } catch (_: IllegalArgumentException) { throw e }
        if (isSignedPcm16LittleEndian(decoded.format)) return decoded
        try { transcodeToPcm(decoded) } catch (_: IllegalArgumentException) { throw e }
    }
}

/** [toPcmSigned] of this stream. */
@JvmName("toPcmSignedOf")
fun AudioInputStream.toPcmSigned(): AudioInputStream = toPcmSigned(this)

/** [alignToFrames] of this stream. */
@JvmName("alignToFramesOf")
fun AudioInputStream.alignToFrames(): AudioInputStream = alignToFrames(this)

/**
 * Buffers [stream] and rewraps it with an AudioInputStream whose frameLength is an exact
 * whole number of frames; trailing bytes of a partial frame are dropped.
 * Buffers the whole track in memory.
 */
fun alignToFrames(stream: AudioInputStream): AudioInputStream {
    val format = stream.format
    // frameSize may be AudioSystem.NOT_SPECIFIED (-1); treating it as 1 keeps the modulo and
    // division valid.
    val frameSize = format.frameSize.coerceAtLeast(1)
    val bytes = stream.readAllBytes()
    if (bytes.isEmpty()) {
        throw IOException("No PCM frames decoded from ${format.encoding} stream")
    }
    // For example, 1003 bytes with 4-byte frames keep 1000 bytes, giving a frameLength of 250.
    val alignedSize = bytes.size - bytes.size % frameSize
    // Fewer bytes than one frame leave nothing to play.
    if (alignedSize <= 0) {
        throw IOException("Decoded PCM not frame-aligned (frameSize=$frameSize, bytes=${bytes.size})")
    }
    val aligned = if (alignedSize == bytes.size) bytes else bytes.copyOf(alignedSize)
    return AudioInputStream(ByteArrayInputStream(aligned), format, (aligned.size / frameSize).toLong())
}

/**
 * Converts [stream] to signed 16-bit little-endian, preserving the source sample rate and
 * channel count.
 */
private fun transcodeToPcm(stream: AudioInputStream): AudioInputStream {
    val format = stream.format
    val sampleRate = sampleRateOf(format)
    val channels = if (format.channels > 0) format.channels
        else throw IllegalArgumentException("Unknown channel count in ${format.encoding} stream")
    val targetFormat = AudioFormat(
        AudioFormat.Encoding.PCM_SIGNED,
        sampleRate, 16, channels, channels * 2, sampleRate, false,
    )
    // AudioSystem throws IllegalArgumentException when no converter supports this conversion,
    // which toPcmSigned relies on.
    return AudioSystem.getAudioInputStream(targetFormat, stream)
}

/**
 * A signed 16-bit little-endian stream with a known channel count and sample rate.
 */
private fun isSignedPcm16LittleEndian(format: AudioFormat) = format.encoding == AudioFormat.Encoding.PCM_SIGNED
        && format.sampleSizeInBits == 16
        && format.channels > 0
        && format.frameSize == format.channels * 2
        && !format.isBigEndian
        && format.sampleRate > 0f

/**
 * Converts float PCM to signed 16-bit little-endian through a converting stream, keeping the
 * sample rate and channel count; [AudioInputStream.getFrameLength] is forwarded unchanged.
 */
private fun floatToPcm(stream: AudioInputStream): AudioInputStream {
    val format = stream.format
    val channels = if (format.channels > 0) format.channels
        else throw IllegalArgumentException("Unknown channel count in float PCM stream")
    val sampleRate = sampleRateOf(format)
    // An unknown frame size is taken as 4 bytes per channel, e.g. 8 bytes per stereo frame in, 4
    // out.
    val inFrameSize = if (format.frameSize > 0) format.frameSize else channels * 4
    val ouFrameSize = channels * 2
    val targetFormat = AudioFormat(
        AudioFormat.Encoding.PCM_SIGNED,
        sampleRate, 16, channels, ouFrameSize, sampleRate, false,
    )
    val stut = PcmConvertingStream(
        stream, inFrameSize, channels, format.isBigEndian,
    )
    return AudioInputStream(stut, targetFormat, stream.frameLength)
}

/**
 * Converts [stream] to the PCM_SIGNED encoding via [AudioSystem].
 */
private fun decodeToPcm(stream: AudioInputStream): AudioInputStream =
    AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, stream)

private fun isAppleLossless(format: AudioFormat): Boolean {
    val string = format.encoding.toString()
    return string.equals("AAC", ignoreCase = true)
            || string.equals("ALAC", ignoreCase = true)
            || string.contains("apple lossless", ignoreCase = true)
}

private fun isFloatPcm(format: AudioFormat): Boolean =
    format.encoding == AudioFormat.Encoding.PCM_FLOAT
            || format.encoding.toString().contains("float", ignoreCase = true)

/** The sample rate, or the frame rate when the sample rate is unknown. */
private fun sampleRateOf(format: AudioFormat): Float = when {
    format.sampleRate > 0f -> format.sampleRate
    format.frameRate > 0f -> format.frameRate
    else -> throw IllegalArgumentException("Unknown sample rate in ${format.encoding} stream")
}

/** Opens [file], using its own extension as the format hint. */
fun openAudio(file: File): OpenedAudioInputStream {
    require(file.isFile) { "Not a file: ${file.path}" }
    val hint = file.extension.lowercase()
    return openSniffed(file, hint, tempDir = null)
}

/**
 * Opens binary [file], which holds the bytes of the track at [sourcePath].
 * @param sourcePath track path or URL. Its extension is used as the format hint that selects
 * the codec readers, e.g. `mp3` for `/1/music/401aa9c8.mp3`.
 * */
fun openAudioWithExtension(file: File, sourcePath: String): OpenedAudioInputStream {
    // strip query/fragment, then the extension of the final path segment
    val hint = sourcePath.substringBefore('?').substringBefore('#')
        .substringAfterLast('.', missingDelimiterValue = "").lowercase()
    // Only a non-empty extension of at most 5 characters counts as a hint.
    val suffix = if (hint.isNotEmpty() && hint.length <= 5) hint else null
    return openSniffed(file, suffix, tempDir = file.parentFile)
}

/**
 * Shared core: sniff the header bytes with [AudioFormatDetector], and -- when the detected format
 * disagrees with [hint] -- copy the audio into a temp file whose name carries the detected suffix
 * and decode that, falling back to the original file.
 */
private fun openSniffed(file: File, hint: String?, tempDir: File?): OpenedAudioInputStream {
    val header = readHeader(file)
    val sniffed = AudioFormatDetector.detectFormat(header)
    // Normalizing first avoids a needless copy for aliases, e.g. a sniffed "mp4" against an "m4a"
    // hint both become "m4a".
    if (sniffed != null && normalizeExtension(sniffed) != normalizeExtension(hint)) {
        val temp = copyToTempFile(file, sniffed, tempDir)
        val opened = try {
            openByHint(temp, sniffed)
        } catch (e: Throwable) {
            temp.delete()
            throw e
        }
        // From here the caller owns the temp copy and must delete it after closing the stream.
        if (opened != null) return OpenedAudioInputStream(opened, tempFile = temp)
        temp.delete()
    }
    // The original file is opened with the sniffed format, not the hint; a null sniff leaves only
    // the AudioSystem fallback.
    return openByHint(file, sniffed)?.let { OpenedAudioInputStream(it) }
        ?: throw UnsupportedAudioFileException("Unsupported audio file: ${file.path}")
}

/** Opens [file], or returns null when no audio reader recognizes the stream. */
private fun openByHint(file: File, hint: String?): AudioInputStream? =
    try { openByReaders(file, hint) } catch (_: UnsupportedAudioFileException) { null }

private fun openByReaders(file: File, hint: String?): AudioInputStream {
    // An ID3v2 size of zero, or one reaching the file length, leaves no audio to skip to, so the
    // tag path is skipped.
    AudioFormatDetector.getId3TagSize(readHeader(file))
        ?.takeIf { it in 1..<file.length() }
        ?.let { size -> openMp3SkippingId3(file, size) }
        ?.let { return it }
    // The Vorbis reader service stops with whole pages still buffered, so Ogg is decoded here.
    if (hint == "ogg") return decodeVorbis(file)

    readersFor(hint).forEach { reader ->
        val result = runCatching { readWithReader(reader, file, hint) }
        // Only UnsupportedAudioFileException moves on to the next reader; any other failure
        // propagates.
        result.onSuccess { return it }.onFailure { e ->
            if (e !is UnsupportedAudioFileException) throw e
        }
    }

    // An UnsupportedAudioFileException from here becomes null in openByHint.
    return AudioSystem.getAudioInputStream(file)
}

/** Opens [file] with [reader]; for m4a the jaad AAC reader reads it through an
 * [Mp4MaskingInputStream]. */
private fun readWithReader(
    reader: AudioFileReader,
    file: File,
    hint: String?,
): AudioInputStream {
    // Matching by class-name string needs no compile-time dependency on the jaad library.
    if (hint == "m4a" && reader.javaClass.name ==
        "net.sourceforge.jaad.spi.javasound.AACAudioFileReader"
    ) {
        val input = Mp4MaskingInputStream(file)
        return try {
            reader.getAudioInputStream(input)
        } catch (e: Throwable) {
            // close the wrapper on any failure
            input.close()
            throw e
        }
    }
    return reader.getAudioInputStream(file)
}

/** Open an MP3 stream past leading ID3v2, trying the mpeg readers first. */
private fun openMp3SkippingId3(file: File, size: Long): AudioInputStream? {
    val stream = FileInputStream(file)
    try {
        skipId3v2(stream, size)
        // Mark the start of the audio so each reader can be retried from it.
        val bounded = BufferedInputStream(stream, 64 * 1024)
        // The 64 KiB mark limit means a reader that consumes more than that before rejecting makes
        // reset() throw IOException, which ends the whole attempt instead of trying the next
        // reader.
        bounded.mark(64 * 1024)
        for (reader in readersFor("mp3")) {
            try {
                return reader.getAudioInputStream(bounded)
            } catch (_: UnsupportedAudioFileException) {
                bounded.reset()
            }
        }
        return AudioSystem.getAudioInputStream(bounded)
    } catch (e: Throwable) {
        // The file stream is closed only on failure; on success the returned AudioInputStream
        // reads from it.
        stream.close()
        // Null lets openByReaders go on to the hinted readers, which read the file from its start.
        if (e is UnsupportedAudioFileException) return null
        throw e
    }
}

/**
 * Decodes the Ogg Vorbis [file] to the end of its stream with jorbis, as signed 16-bit
 * little-endian PCM; the last page's granule position cuts off the padding of the final block.
 */
private fun decodeVorbis(file: File): AudioInputStream {
    val sync = SyncState(); val stream = StreamState(); val page = Page(); val packet = Packet()
    val info = Info().apply { init() }; val comment = Comment().apply { init() }; val dsp = DspState()
    val block = Block(dsp); val pcm = arrayOfNulls<Array<FloatArray>>(1); var index = IntArray(0)
    val out = ByteArrayOutputStream()
    var headers = 0; var serial: Int? = null; var endFrames = Long.MAX_VALUE; var result: Int
    file.inputStream().use { input ->
        do {
            val at = sync.buffer(BUFFER_SIZE)
            val read = input.read(sync.data, at, BUFFER_SIZE).coerceAtLeast(0)
            sync.wrote(read)
            // Every page in the buffer is taken out; -1 marks a gap in the data.
            while (sync.pageout(page).also { result = it } != 0) {
                if (result < 0) continue
                if (serial == null) serial = page.serialno().also(stream::init)
                // Pages of another logical stream are refused here.
                if (stream.pagein(page) < 0) continue
                if (page.eos() != 0 && page.granulepos() >= 0) endFrames = page.granulepos()
                while (stream.packetout(packet).also { result = it } != 0) {
                    if (result < 0) continue
                    if (headers < 3) {
                        if (info.synthesis_headerin(comment, packet) < 0) throw UnsupportedAudioFileException("Not Ogg Vorbis: ${file.path}")
                        if (++headers == 3) { dsp.synthesis_init(info); block.init(dsp); index = IntArray(info.channels) }
                    } else if (block.synthesis(packet) == 0) {
                        dsp.synthesis_blockin(block)
                        var samples: Int
                        while (dsp.synthesis_pcmout(pcm, index).also { samples = it } > 0) {
                            for (i in 0 until samples) for (channel in 0 until info.channels) {
                                val value = (pcm[0]!![channel][index[channel] + i] * 32767f).toInt().coerceIn(-32768, 32767)
                                out.write(value); out.write(value shr 8)
                            }
                            dsp.synthesis_read(samples)
                        }
                    }
                }
            }
        } while (read > 0)
    }
    if (headers < 3) throw UnsupportedAudioFileException("No Vorbis stream in ${file.path}")
    val frameSize = info.channels * 2
    val frames = minOf(out.size().toLong() / frameSize, endFrames)
    val format = AudioFormat(info.rate.toFloat(), 16, info.channels, true, false)
    return AudioInputStream(ByteArrayInputStream(out.toByteArray(), 0, (frames * frameSize).toInt()), format, frames)
}

private const val BUFFER_SIZE = 4096

/** Skips [size] bytes, reading single bytes when `skip` makes no progress. */
private fun skipId3v2(stream: InputStream, size: Long) {
    var remaining = size
    while (remaining > 0) {
        val skipped = stream.skip(remaining)
        // skip may return 0 before EOF, so a single read tells progress from end of stream.
        if (skipped > 0) remaining -= skipped
        else if (stream.read() >= 0) remaining--
        else throw IOException("Unexpected EOF skipping ID3v2 (${size} bytes)")
    }
}

/** AudioFileReader implementations matching [hint]'s codec family. */
fun readersFor(hint: String?): List<AudioFileReader> {
    // A null or unknown hint selects no readers.
    val aliases = codecAliases[hint] ?: return emptyList()
    return cachedReaders.filter { reader ->
        val name = reader.javaClass.name.lowercase()
        aliases.any { it in name }
    }
}

/* --------- Media-type detection Internal ---------- */

private fun normalizeExtension(extension: String?) = when (extension) {
    "aif", "aiff", "aifc" -> "aiff"
    "m4a", "m4b", "mp4" -> "m4a"
    "ogg", "oga" -> "ogg"
    else -> extension
}

private fun copyToTempFile(source: File, extension: String, tempDir: File?): File {
    // The suffix carries the sniffed format; a null tempDir uses the default temporary directory.
    val temp = File.createTempFile("p3_audio_sniff_", ".$extension", tempDir)
    source.inputStream().use { input -> temp.outputStream().use { output -> input.copyTo(output) } }
    return temp
}

private fun readHeader(file: File): ByteArray {
    // For a file shorter than 16 bytes, the remaining buffer positions stay zero.
    val buffer = ByteArray(16)
    file.inputStream().use { stream ->
        var offset = 0
        while (offset < buffer.size) {
            val read = stream.read(buffer, offset, buffer.size - offset)
            if (read < 0) break
            offset += read
        }
    }
    return buffer
}

private fun loadReaderServices(): List<javax.sound.sampled.spi.AudioFileReader> {
    // A failed service load yields no readers instead of an exception.
    return runCatching {
        ServiceLoader
            .load(javax.sound.sampled.spi.AudioFileReader::class.java, OpenedAudioInputStream::class.java.classLoader)
            .toList()
    }.getOrDefault(emptyList())
}
