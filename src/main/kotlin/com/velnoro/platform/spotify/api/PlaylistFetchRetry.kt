package com.velnoro.platform.spotify.api

import com.velnoro.network.RateLimitedException
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.isRetryable
import com.velnoro.network.toException
import com.velnoro.p3.platform.spotify.models.SpotifyPlaylist
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Fetches a playlist from [url] with a bounded number of attempts, using the shared
 * [RetryingHttpClient] for the request, JSON decoding, logging and backoff.
 *
 * ## Behavior contract
 *
 * - Attempts the fetch up to `maxAttempts` times.
 * - A non-success response is logged together with its body (or a placeholder when the
 *   body can't be read). If [RetryingHttpClient.checkStatus] allows a retry, the loop
 *   waits for the backoff delay and tries again; otherwise the response is decoded.
 * - A failure that [isRetryable] marks is rethrown immediately.
 * - A [RateLimitedException] is rethrown unless `retryRateLimits` is set, and always on
 *   the last attempt; when retried, the loop waits for its `retryAfterMs`.
 * - Any other failure is logged and retried with backoff; on the last attempt it is
 *   rethrown as-is.
 * - The caller's [configure] block is applied to every request.
 */
private class PlaylistFetchRetry(
    private val api: SpotifyApi,
    private val url: String,
    private val configure: HttpRequestBuilder.() -> Unit,
) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun fetchPlaylist(): SpotifyPlaylist {
        val retrying = api.httpClient
        val maxAttempts = 3
        // While this stays false, a RateLimitedException is rethrown the first time it occurs,
        // without waiting.
        val retryRateLimits = false
        var lastError: Exception? = null

        // attempt is zero-based, so logs show attempt + 1 and the final attempt is maxAttempts -
        // 1.
        repeat(maxAttempts) { attempt ->
            try {
                val response = retrying.client.request(url, configure)

                if (!response.status.isSuccess()) {
                    // A failed body read falls back to a placeholder so the status being reported
                    // is not replaced by the read error.
                    val bodyText = runCatching { response.bodyAsText() }
                        .getOrDefault("<failed to read body>")
                    retrying.config.warn("FetchWithRetry") {
                        "Attempt ${attempt + 1} for $url failed with ${response.status}: $bodyText"
                    }

                    val retryAfterHeader = response.headers[HttpHeaders.RetryAfter]
                    if (retrying.checkStatus(response.status, url, retryAfterHeader)) {
                        delay(retrying.backoffDelay(attempt))
                        return@repeat
                    }
                    // Not retried: the response is decoded below
                }

                // Also reached for a non-success status that checkStatus did not retry; a decode
                // failure then goes to the catch below like any other error.
                return retrying.json.decodeFromString<SpotifyPlaylist>(response.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (throwable: Throwable) {
                val exception = throwable.toException()
                if (exception.isRetryable()) throw exception
                if (exception is RateLimitedException) {
                    lastError = exception
                    if (!retryRateLimits || attempt == maxAttempts - 1) {
                        throw exception
                    }
                    delay(exception.retryAfterMs)
                    return@repeat
                }
                retrying.config.warn("FetchWithRetry") {
                    "Attempt ${attempt + 1} failed: ${exception.message}"
                }
                lastError = exception
                if (attempt == maxAttempts - 1) throw exception
                val delayMs = retrying.backoffDelay(attempt)
                delay(delayMs)
            }
        }

        // Reached only when the final attempt ended in a retried status; lastError then holds a
        // failure thrown on an earlier attempt, if any.
        throw lastError ?: Exception("Request failed after $maxAttempts attempts")
    }
}
