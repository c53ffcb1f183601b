/*
 * Fetches one Spotify user from a fixed URL through the API's shared retrying HTTP client, making
 * up to three attempts. A successful body is decoded with the client's JSON instance. A failed
 * status is logged and passed to checkStatus, which chooses between another attempt after backoff
 * and returning. Thrown errors are normalized and either rethrown or retried after backoff.
 */
package com.velnoro.platform.spotify.api

import com.velnoro.network.RateLimitedException
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.isRetryable
import com.velnoro.network.toException
import com.velnoro.p3.platform.spotify.models.SpotifyUser
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareRequest
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal class SpotifyUserFetch(
    private val api: SpotifyApi,
    private val url: String,
    private val block: HttpRequestBuilder.() -> Unit,
) {
    suspend fun fetchUser(): SpotifyUser {
        val runner: RetryingHttpClient = api.httpClient
        val maxAttempts = 3
        val retryOnRateLimit = false
        var lastError: Exception? = null

        for (attempt in 0 until maxAttempts) {
            try {
                val response = runner.client.prepareRequest(url, block).execute()

                if (response.status.isSuccess()) {
                    return runner.json.decodeFromString<SpotifyUser>(response.bodyAsText())
                }

                val errorBody = runCatching { response.bodyAsText() }.getOrDefault("<failed to read body>")
                runner.logger.warn("FetchWithRetry") {
                    "Attempt ${attempt + 1} failed with ${response.status} for $url. Body: $errorBody"
                }

                // The Retry-After header is passed along as it arrives and is null when the server
                // omits it.
                val shouldRetry = runner.checkStatus(response.status, url, response.headers["Retry-After"])
                if (!shouldRetry) return runner.json.decodeFromString<SpotifyUser>(response.bodyAsText())
                delay(runner.backoffDelay(attempt))
            } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown before the generic catch, so it is never
                // logged or retried.
                throw e
            } catch (e: Throwable) {
                // Normalize to an Exception; some failures are rethrown without further attempts.
                val exception = e.toException()
                if (exception.isRetryable()) throw exception
                if (exception is RateLimitedException) {
                    // Wait the server-given delay only when retrying on rate limits is enabled.
                    lastError = exception
                    // Since retryOnRateLimit is fixed to false, a rate-limit exception is thrown
                    // the first time it occurs.
                    if (!retryOnRateLimit || attempt == maxAttempts - 1) throw exception
                    delay(exception.retryAfterMs)
                    continue
                }
                runner.logger.warn("FetchWithRetry") { "Attempt ${attempt + 1} failed: ${exception.message}" }

                lastError = exception
                if (attempt == maxAttempts - 1) throw exception
                delay(runner.backoffDelay(attempt))
            }
        }
        // Reached only when the third attempt ends in a failed status that checkStatus marks for
        // retry. lastError then holds the most recent thrown exception, or is null if no attempt
        // threw.
        throw lastError ?: Exception("Request failed after $maxAttempts attempts")
    }

}
