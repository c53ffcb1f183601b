/*
 * Turns an audio location into a local file, decodes it to mono float samples, and reads its
 * container duration. resolveAudioFile returns local paths as they are and downloads http(s) URLs
 * into a temp file with the "p3_analysis_" prefix, which isTempAnalysisFile checks for.
 * decodeSamples skips a start offset, averages the channels and stores at most a capped number of
 * samples. It deletes any temp file that openAudio reports, but not the file passed in.
 */
package com.velnoro.p3.domain.analysis

import com.velnoro.p3.domain.playback.audio.openAudio
import com.velnoro.p3.domain.playback.audio.toPcmSigned
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.coroutines.coroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.ensureActive
import org.jaudiotagger.audio.AudioFileIO

/**
 * Resolves a track's audio location to a local [File].
 * Plain filesystem paths pass through untouched; http(s) URLs are downloaded to a
 * temp file.
 */

internal suspend fun resolveAudioFile(url: String): File {
    // Any location without an http(s) scheme is treated as a path and must be an existing regular
    // file, or an IOException is thrown.
    if (!url.startsWith("http://") && !url.startsWith("https://")) {
        val local = File(url)
        if (local.isFile) return local
        throw IOException("Unsupported audio URL: $url")
    }
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = true
    connection.setRequestProperty("User-Agent", "Mozilla/5.0")
    connection.connectTimeout = 15_000
    connection.readTimeout = 30_000
    connection.connect()
    try {
        if (connection.responseCode != 200) {
            throw IOException("HTTP ${connection.responseCode} fetching audio")
        }
        // The suffix comes from audioFileExtension, so ".../Song.MP3?x=1" gives ".mp3".
        val tempFile = File.createTempFile("p3_analysis_", audioFileExtension(url))
        tempFile.deleteOnExit()
        try {
            connection.inputStream.use { input ->
                tempFile.outputStream().use { output ->
                    val buffer = ByteArray(8 * 1024)
                    var read = input.read(buffer)
                    while (read >= 0) {
                        // Checked after each 8 KiB chunk, so a cancelled coroutine stops the
                        // download; the exception reaches the catch below, which deletes the
                        // partial file.
                        coroutineContext.ensureActive()
                        output.write(buffer, 0, read)
                        read = input.read(buffer)
                    }
                }
            }
        } catch (e: Throwable) {
            tempFile.delete()
            throw e
        }
        return tempFile
    } finally {
        // Runs after success, a non-200 status or a failed copy alike.
        connection.disconnect()
    }
}

/** True for temp files created by [resolveAudioFile]. */
internal val File.isTempAnalysisFile: Boolean get() = name.startsWith("p3_analysis_")

private fun audioFileExtension(url: String): String {
    // Query and fragment are cut before taking the last dot: "a/b.flac?x#y" gives "flac". An empty
    // result or one longer than 5 characters becomes ".audio", "aif" becomes ".aiff", and "aac"
    // becomes ".m4a".
    val raw = url.substringBefore("?").substringBefore("#").substringAfterLast(".", "")
        .lowercase()
    return when {
        raw.isEmpty() || raw.length > 5 -> ".audio"
        raw == "wav" || raw == "aiff" || raw == "aif" || raw == "mp3" || raw == "ogg" ||
            raw == "flac" -> if (raw == "aif") ".aiff" else ".$raw"
        raw == "m4a" || raw == "aac" -> ".m4a"
        else -> ".audio"
    }
}

internal fun decodeSamples(
    file: File,
    maxSeconds: Double,
    startSeconds: Double = 0.0,
): AudioSamples? {
    val opened = openAudio(file)
    try {
        opened.stream.use { raw ->
            val pcm = raw.toPcmSigned()
            val format = pcm.format
            // A non-positive sample rate makes the whole decode return null.
            val sampleRate = format.sampleRate.takeIf { it > 0f }?.roundToInt() ?: return null
            val channels = format.channels.coerceAtLeast(1)
            // The value is clamped to 1..30,000,000 samples, for example 44100 Hz × 60 s =
            // 2,646,000.
            val maxSamples = (sampleRate * maxSeconds).toLong().coerceIn(1, 30_000_000).toInt()
            // These frames are read and discarded before any are stored, for example 44100 × 10 s
            // = 441,000.
            val skipFrames = (sampleRate * startSeconds.coerceAtLeast(0.0)).toLong()
            val bytesPerFrame = channels * 2
            val out = FloatArray(maxSamples)
            var written = 0
            pcm.use { stream ->
                val buffer = ByteArray(8 * 1024 - 8 * 1024 % bytesPerFrame)
                var toSkip = skipFrames
                var read = 0
                // Only -1 ends the stream: the Vorbis decoder returns 0 bytes now and then before its end.
                while (written < maxSamples && stream.read(buffer).also { read = it } >= 0) {
                    var offset = 0
                    while (offset + bytesPerFrame <= read && written < maxSamples) {
                        if (toSkip > 0) {
                            toSkip--
                            offset += bytesPerFrame
                            continue
                        }
                        // Mixdown to mono: average the signed 16-bit channels (little-endian).
                        var sum = 0
                        for (c in 0 until channels) {
                            val lo = buffer[offset + c * 2].toInt() and 0xFF
                            val hi = buffer[offset + c * 2 + 1].toInt()
                            // Only the low byte is masked, so the high byte keeps the sign: bytes
                            // 0x00, 0x80 give -32768.
                            sum += (hi shl 8) or lo
                        }
                        // Dividing by 32768 maps each average into -1 to just under 1.
                        out[written++] = (sum.toFloat() / channels) / 32768f
                        offset += bytesPerFrame
                    }
                }
            }
            // Null when nothing was stored, such as a start offset past the end of the audio.
            if (written == 0) return null
            return AudioSamples(out.copyOf(written), sampleRate)
        }
    } finally {
        // Only the temp file from openAudio is removed here, not the input file.
        opened.tempFile?.delete()
    }
}

/**
 * Reads the track duration from the audio container via jaudiotagger.
 * Null if the container is unreadable or reports no positive length.
 */
internal fun readTrackLength(file: File): Double? =
    try {
        // The library's logger is set to SEVERE on every call.
        Logger.getLogger("org.jaudiotagger").level = Level.SEVERE
        val seconds = AudioFileIO.read(file).audioHeader.preciseTrackLength
        if (seconds > 0) seconds else null
    } catch (_: Exception) {
        null
    }
