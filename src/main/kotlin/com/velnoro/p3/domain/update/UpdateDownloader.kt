package com.velnoro.p3.domain.update

import com.velnoro.p3.domain.update.UpdateUrls.extractHost
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest

/**
 * Resumable update downloads; the expected size and hash always come from
 * the manifest, never from Content-Length. A `.partial` sibling of the
 * destination holds the bytes received so far.
 */
class UpdateDownloader(
    private val httpClient: HttpClient = newHttpClient(),
    /** Usable bytes on the file store that holds the given path. */
    private val usableSpace: (Path) -> Long = { Files.getFileStore(it).usableSpace },
) {
    /**
     * Downloads [url] to [dest], resuming a `.partial` sibling when possible.
     * The `.partial` file is removed when a step fails.
     * @throws UpdateException when the URL is refused, the size is missing,
     *         free space is insufficient, the redirect leaves the download
     *         host, the length or hash does not match the manifest, or any
     *         other step fails.
     */
    fun download(
        url: String,
        dest: Path,
        expectedSize: Long,
        expectedHash: String,
        isAllowed: (String) -> Boolean = UpdateUrls::isReleaseUrl,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ) {
        if (!isAllowed(url)) throw UpdateException("Refusing $url")
        if (expectedSize <= 0) throw UpdateException("Missing size")
        val partial = dest.resolveSibling("${dest.fileName}.partial")
        try {
            Files.createDirectories(dest.parent)
            // Requires room for twice the manifest size; a 100 MB update needs 200 MB free.
            if (usableSpace(dest.parent) < expectedSize * 2) {
                throw UpdateException("Not enough free space")
            }
            val resumeFrom = if (Files.isRegularFile(partial)) Files.size(partial) else 0L
            val request = HttpRequest.newBuilder(URI.create(url)).GET().apply {
                // Range is only sent for a non-empty partial shorter than the manifest size. Any
                // other partial leads to a full download.
                if (resumeFrom in 1 until expectedSize) header("Range", "bytes=$resumeFrom-")
            }.build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream())

            // The client follows redirects, so the host is checked on the final URI. Only the host
            // is compared, not the scheme or port.
            val finalHost = extractHost(response.uri().toString())
            if (finalHost != extractHost(url)) {
                throw UpdateException("Redirect left the download host")
            }

            // A 206 counts as a resume only when bytes were already on disk. Otherwise a 200 is
            // required and any old partial is discarded.
            val resumed = response.statusCode() == 206 && resumeFrom > 0
            if (response.statusCode() != 200 && !resumed) {
                throw UpdateException("Download failed (${response.statusCode()})")
            }
            if (!resumed && Files.exists(partial)) Files.deleteIfExists(partial)

            val digest = MessageDigest.getInstance("SHA-256")
            // The hash covers the whole file, so the bytes kept from before are hashed before the
            // new ones are appended.
            if (resumed) {
                Files.newInputStream(partial).use { input ->
                    val buf = ByteArray(64 * 1024)
                    do {
                        val n = input.read(buf)
                        if (n >= 0) digest.update(buf, 0, n)
                    } while (n >= 0)
                }
            }

            var downloaded = if (resumed) resumeFrom else 0L
            response.body().use { input ->
                val options = if (resumed) {
                    arrayOf(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)
                } else {
                    arrayOf(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
                }
                Files.newOutputStream(partial, *options).use { out ->
                    val buf = ByteArray(64 * 1024)
                    do {
                        val n = input.read(buf)
                        if (n >= 0) {
                            out.write(buf, 0, n)
                            digest.update(buf, 0, n)
                            downloaded += n
                            onProgress(downloaded, expectedSize)
                            // Aborts as soon as the body passes the manifest size rather than
                            // reading it to the end.
                            if (downloaded > expectedSize) {
                                throw UpdateException("Download is longer than the manifest")
                            }
                        }
                    } while (n >= 0)
                }
            }
            if (downloaded != expectedSize) {
                throw UpdateException("Download is shorter than the manifest")
            }
            // Lowercase hex of the SHA-256 digest, compared to the manifest ignoring case.
            val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
            if (!actual.equals(expectedHash, ignoreCase = true)) {
                throw UpdateException("Download hash does not match the manifest")
            }
            // Reached only after the size and hash match, so dest never receives unverified bytes.
            Files.move(partial, dest, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Exception) {
            // Every failure drops the partial, so the next attempt after an exception starts from
            // zero.
            Files.deleteIfExists(partial)
            if (e is UpdateException) throw e
            throw UpdateException(e.message ?: "Download failed")
        }
    }
}
