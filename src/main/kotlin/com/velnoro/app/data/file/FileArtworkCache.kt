package com.velnoro.app.data.file

import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.tangle.TangleDirectoryResolver
import java.io.File
import java.nio.file.Path

// Saves artwork to the app's cache directory.
// Each function returns the absolute path to the saved file, or null if the operation failed.
object FileArtworkCache {

/**
 * Saves byte array to cache/artwork/[fileName].
 * Returns absolute path on success, null on failure.
 *
 * @param fileName The filename to use in the cache
 * @param bytes The raw artwork bytes to save
 */
fun saveBytes(fileName: String, bytes: ByteArray): String? {
    return try {
        val dataDir = TangleDirectoryResolver.tangleDataDir()
        // A blank data dir would resolve against the working directory, so give up instead.
        if (dataDir.isBlank()) return null

        val artworkCacheDir = Path.of(dataDir).resolve("cache/artwork").toFile()
        // The mkdirs result is ignored. A failed create surfaces as an exception from the write,
        // which is caught below.
        if (!artworkCacheDir.exists()) {
            artworkCacheDir.mkdirs()
        }

        val targetFile = File(artworkCacheDir, fileName)
        // Overwrites any existing cached file with the same name.
        targetFile.writeBytes(bytes)

        targetFile.absolutePath
    } catch (e: Exception) {
        // Every failure collapses to null, so callers cannot tell the causes apart.
        Logger2.instance()
            .e("FileArtworkCache", e) { "Failed to save artwork bytes to cache: ${e.message}" }
        null
    }
}

/**
 * Copies file from [sourcePath] to cache/artwork/[fileName].
 * Returns absolute path of the cached file on success, null on failure.
 *
 * @param fileName The filename to use in the cache
 * @param sourcePath The source file path to copy from
 */
fun copyFile(fileName: String, sourcePath: String): String? {
    return try {
        val dataDir = TangleDirectoryResolver.tangleDataDir()
        if (dataDir.isBlank()) return null

        val artworkCacheDir = Path.of(dataDir).resolve("cache/artwork").toFile()
        if (!artworkCacheDir.exists()) {
            artworkCacheDir.mkdirs()
        }

        val sourceFile = File(sourcePath)
        // A missing source returns null without logging, unlike I/O errors.
        if (!sourceFile.exists()) return null

        val targetFile = File(artworkCacheDir, fileName)
        // Replaces an earlier cached copy with the same name instead of failing.
        sourceFile.copyTo(targetFile, overwrite = true)

        targetFile.absolutePath
    } catch (e: Exception) {
        Logger2.instance()
            .e("FileArtworkCache", e) { "Failed to save artwork file to cache: ${e.message}" }
        null
    }
}
}
