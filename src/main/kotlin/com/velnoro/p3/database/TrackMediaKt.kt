package com.velnoro.p3.database

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration

import javax.imageio.ImageIO

import org.jaudiotagger.audio.AudioFileIO

// ── Audio metadata ────────────────────────────────────────────────────────────

fun readAudioInfo(path: String): RekordboxAudioFileInfo? = runCatching {
    // Any failure to read or parse the file makes the whole call return null.
    val audioFile  = AudioFileIO.read(File(path))
    val header      = audioFile.audioHeader
    val sampleRate  = header.sampleRateAsNumber
    // A non-positive bits-per-sample is treated as 16, which also feeds the PCM bit rate.
    val bitDepth    = header.bitsPerSample.takeIf { it > 0 } ?: 16
    val formatLower = header.format.orEmpty().lowercase()

    // bitrate is stored in kbps. WAV / AIFF get it computed from the PCM
    // parameters; FLAC / ALAC and any variable-bit-rate file get 0; every
    // other format uses the bit rate reported by the header.
    val bitRate = when {
        // Example: 44100 Hz × 16 bits × 2 channels / 1000 = 1411 kbps, truncated by integer
        // division.
        formatLower.contains("wav") || formatLower.contains("aif") -> {
            // PCM bit rate (bits/sec) → kbps
            (sampleRate * bitDepth * parseChannelCount(header.channels)) / 1000
        }
        formatLower.contains("flac") || formatLower.contains("alac") ||
        header.isVariableBitRate -> 0
        else                     -> header.bitRateAsNumber.toInt()
    }

    RekordboxAudioFileInfo(
        bitRate    = bitRate,
        bitDepth   = bitDepth,
        sampleRate = sampleRate,
        artwork    = runCatching { audioFile.tag?.firstArtwork?.binaryData }
            .getOrNull(),
    )
}.getOrNull()

/**
 * Digits win, so "2" gives 2. "Mono" gives 1, and anything else without digits, or with 0, gives
 * 2.
 */
private fun parseChannelCount(channels: String?): Int {
    val digits = channels?.filter { it.isDigit() }
    return digits?.toIntOrNull()?.takeIf { it > 0 }
        ?: if (channels?.contains("mono", ignoreCase = true) == true) 1 else 2
}

// ── File inode ────────────────────────────────────────────────────────────────

fun readInode(path: String): String? = runCatching {
    // Works only where the file system exposes the "unix" attribute view; elsewhere the exception
    // yields null.
    Files.getAttribute(Paths.get(path), "unix:ino").toString()
}.getOrNull()

// ── HTTP download ─────────────────────────────────────────────────────────────

/** Downloads [url] and returns the raw bytes, or null on any failure. No-op for non-http(s) URLs. */
fun downloadBytes(url: String): ByteArray? = runCatching {
    if (!url.startsWith("http://") && !url.startsWith("https://")) return null
    val client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()
    val request = HttpRequest.newBuilder()
        .uri(URI(url))
        .timeout(Duration.ofSeconds(10))
        .GET()
        .build()
    // Only a final 200 counts; any other status after redirects gives null.
    client.send(request, HttpResponse.BodyHandlers.ofByteArray())
        .takeIf { it.statusCode() == 200 }
        ?.body()
}.getOrNull()

// ── Artwork saving ────────────────────────────────────────────────────────────
/**
 * Decodes [imageBytes] and writes three JPEGs (long edge at most 1000px, 240×240 and 80×80)
 * under `<usbPath>/share/PIONEER/Artwork/{prefix}/{suffix}/`, where prefix is the first
 * three characters of [imageKey] and suffix the rest.
 *
 * Returns the `ImagePath` to store in the DB (`"/PIONEER/Artwork/{prefix}/{suffix}/artwork.jpg"`),
 * or null if decoding or writing failed (in which case any partial artwork files are removed).
 */
fun saveArtwork(usbPath: Path, imageKey: String, imageBytes: ByteArray): String? {
    // Decode before touching disk so a bad image never leaves partial files
    val img = runCatching {
        ImageIO.read(ByteArrayInputStream(imageBytes))
    }.getOrNull() ?: return null

    // Example: "abcdef" gives "abc/def". A key of three characters or fewer leaves the suffix
    // empty.
    val relPath = "PIONEER/Artwork/${imageKey.take(3)}/${imageKey.drop(3)}"
    val outDir  = usbPath.resolve("share").resolve(relPath)

    return try {
        Files.createDirectories(outDir)

        // Scale the long edge to target, preserve aspect ratio
        fun scaled(target: Int): BufferedImage {
            val long = maxOf(img.width, img.height)
            // Example: 2000×1000 at target 1000 gives 1000×500.
            return if (long > target) resize(img, img.width * target / long, img.height * target / long)
                   else resize(img, img.width, img.height)        // don't upscale
        }

        Files.write(outDir.resolve("artwork.jpg"),   scaled(1000).toJpegBytes())
        // The smaller sizes are fixed squares and do not keep the aspect ratio.
        Files.write(outDir.resolve("artwork_m.jpg"), resize(img, 240, 240).toJpegBytes())
        Files.write(outDir.resolve("artwork_s.jpg"), resize(img, 80, 80).toJpegBytes())

        "/$relPath/artwork.jpg"
    } catch (e: Throwable) {
        // Removes the whole key directory, including files already written.
        deleteArtwork(usbPath, imageKey)
        null
    }
}

fun deleteArtwork(usbPath: Path, imageKey: String) {
    val relPath = "PIONEER/Artwork/${imageKey.take(3)}/${imageKey.drop(3)}"
    runCatching {
        usbPath.resolve("share").resolve(relPath).toFile().deleteRecursively()
    }
}

private fun resize(src: BufferedImage, w: Int, h: Int): BufferedImage {
    // Sizes are clamped to at least 1 because scaling a thin image can round to 0. RGB has no
    // alpha, matching JPEG.
    val out = BufferedImage(w.coerceAtLeast(1), h.coerceAtLeast(1), BufferedImage.TYPE_INT_RGB)
    val g = out.createGraphics()
    try {
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.color = Color.WHITE            // fill background before drawing for images with alpha
        g.fillRect(0, 0, out.width, out.height)
        g.drawImage(src, 0, 0, out.width, out.height, null)
    } finally {
        g.dispose()
    }
    return out
}

private fun BufferedImage.toJpegBytes(): ByteArray {
    val baos = ByteArrayOutputStream()
    // Throws when no writer accepts the image, and saveArtwork catches it.
    check(ImageIO.write(this, "jpg", baos)) { "No JPEG writer" }
    return baos.toByteArray()
}
