/*
 * Finds where an http(s) URL finally lands by sending a GET on the IO dispatcher and returning the
 * connection's URL after redirects.
 */
package com.velnoro.streaming.domain.playback

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HttpUrlResolver : TrackUrlResolver {
    override suspend fun resolveUrl(url: String): String = withContext(Dispatchers.IO) {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = true
        conn.requestMethod = "GET"
        conn.setRequestProperty("User-Agent", "Mozilla/5.0")
        // Both timeouts are in milliseconds, capping each wait at 15 seconds.
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        try {
            conn.connect()
            // Opening the stream makes the connection follow redirects, so the final URL is known afterwards.
            conn.inputStream.use { }
            val finalUrl = conn.url.toString()
            finalUrl
        } finally {
            // Releases the connection on success or failure; exceptions still reach the caller.
            conn.disconnect()
        }
    }
}
