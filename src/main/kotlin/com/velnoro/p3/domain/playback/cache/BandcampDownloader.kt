/*
 * Downloads a URL into a file for the AudioDownloader contract, streaming the response body in 8
 * KiB chunks and throwing IOException on any status other than 200.
 */
package com.velnoro.p3.domain.playback.cache

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

class BandcampDownloader : AudioDownloader {
    override suspend fun download(url: String, destPath: String) {
        // Redirects are followed, and timeouts are in milliseconds: 15 s to connect and 30 s
        // between reads.
        val connection = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Mozilla/5.0")
            connectTimeout = 15_000
            readTimeout = 30_000
        }
        try {
            connection.connect()
            val code = connection.responseCode
            if (code != 200) throw IOException("HTTP $code fetching Bandcamp audio")
            connection.inputStream.use { input ->
                FileOutputStream(File(destPath)).use { output ->
                    val buf = ByteArray(8 * 1024)
                    var n: Int
                    while (input.read(buf).also { n = it } >= 0) {
                        // Checks for cancellation after every read, so cancelling the coroutine
                        // stops the copy mid-download by throwing.
                        coroutineContext.ensureActive()
                        output.write(buf, 0, n)
                    }
                }
            }
        } finally {
            // Runs on success, HTTP error or cancellation alike.
            connection.disconnect()
        }
    }
}
