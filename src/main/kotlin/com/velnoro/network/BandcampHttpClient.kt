/*
 * Fetches text over HTTP with HttpURLConnection on the IO dispatcher, running each GET or JSON
 * POST inside one shared RetryPolicy. Each attempt opens a fresh connection with browser-like
 * headers and 30-second timeouts. A 2xx body is read as UTF-8, while any other status is turned by
 * fromStatus into a typed exception that the policy and its default predicates may retry. The
 * overall timeout, backoff delays and clock all come from the constructor.
 */
package com.velnoro.network

import com.velnoro.music.platform.TextFetcher
import com.velnoro.p3.logging.Logger2
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Bandcamp HTTP client built on java.net.HttpURLConnection.
 * 
 * Includes retry/backoff logic.
 */
class BandcampHttpClient(
    private val logger: Logger2 = Logger2.default(),
    requestTimeout: Duration = 5.minutes,
    baseDelay: Duration = 1.seconds,
    maxDelay: Duration = 60.seconds,
    clock: Clock = Clock.System
) : TextFetcher {

    // Retry policy applied to every request
    private val retryPolicy = RetryPolicy(
        timeout = requestTimeout,
        baseDelay = baseDelay,
        maxDelay = maxDelay,
        clock = clock,
        reporter = logger
    )
    /**
     * The default predicates from RetryPolicy decide which exceptions lead to another attempt, and
     * both fetch methods share them.
     */
    private val retryFilters = RetryPolicy.defaultRetryPredicates

    /**
     * Fetch text from the given URL.
     */
    override suspend fun fetch(url: String): String = withContext(Dispatchers.IO) {
        withRetry {
            // Each attempt opens a new connection, since an HttpURLConnection cannot be reused
            // once its response has been read.
            val connection = openConnection(url)
            connection.requestMethod = "GET"
            readResponse(connection)
        }
    }

    /**
     * Fetch text using a POST request with a JSON body.
     */
    override suspend fun fetchWithKey(url: String, body: String): String = withContext(Dispatchers.IO) {
        withRetry {
            val connection = openConnection(url)
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")

            // The writer is closed before readResponse asks for the status, so the whole body has
            // been sent by then.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body)
                writer.flush()
            }

            readResponse(connection)
        }
    }

    /**
     * Wrap a network operation in retry logic.
     */
    suspend fun <T> withRetry(block: suspend () -> T): T {
        return retryPolicy.execute("JavaBandcampHttpClient", retryFilters, block)
    }

    private fun openConnection(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 30_000 // 30s
        connection.readTimeout = 30_000    // 30s
        BrowserHeaders.headers.forEach { (name, value) ->
            connection.setRequestProperty(name, value)
        }
        connection.instanceFollowRedirects = true
        return connection
    }

    private fun readResponse(connection: HttpURLConnection): String {
        val status = connection.responseCode
        if (status in 200..299) {
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        }

        // Retry-After and the error body are read before disconnect, because both come from the
        // open connection; fromStatus uses Retry-After only for a 429.
        val retryAfter = connection.getHeaderField("Retry-After")
        val errorBody = readErrorBody(connection)
        connection.disconnect()
        throw fromStatus(
            url = connection.url.toString(),
            statusCode = status,
            retryAfter = retryAfter,
            onBody = { errorBody }
        )
    }

    private fun readErrorBody(connection: HttpURLConnection): String {
        // A missing or unreadable error stream yields the placeholder text, so it never masks the
        // status exception thrown afterwards.
        return runCatching {
            connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        }.getOrNull() ?: "<no error body>"
    }

    companion object
}
