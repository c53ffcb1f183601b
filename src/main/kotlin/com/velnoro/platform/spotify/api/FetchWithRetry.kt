/*
 * Fetches one page of Spotify track items through the API's HTTP client, making at most three
 * attempts. Each attempt sends a request to the referenced URL, applying the caller's configure
 * block. A failed status is logged, and checkStatus then decides whether to back off and try
 * again; otherwise the body is decoded as a paging object. Thrown failures are sorted:
 * cancellation and retryable errors propagate at once, and rate limits are rethrown because
 * waiting is switched off. Other errors are logged and retried until the final attempt.
 */
package com.velnoro.platform.spotify.api

import com.velnoro.network.RateLimitedException
import com.velnoro.network.isRetryable
import com.velnoro.network.toException
import com.velnoro.p3.platform.spotify.models.SpotifyPagingObject
import com.velnoro.p3.platform.spotify.models.SpotifyTrackItem
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareRequest
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

private suspend fun FetchWithRetry(
    api: SpotifyApi,
    url: Ref.ObjectRef<String>,
    configure: HttpRequestBuilder.() -> Unit,
): SpotifyPagingObject<SpotifyTrackItem> {
    val retryingHttpClient = api.httpClient
    // The URL is read from the reference once, so every attempt targets the same string.
    val urlString = url.element
    var attempt = 0
    var lastError: Exception? = null
    val maxRetries: Int = 3
    val waitOnRetryAfter = false

    while (attempt < maxRetries) {
        try {
            val response: HttpResponse = retryingHttpClient.httpClient.prepareRequest(urlString) {
                configure()
            }.execute()

            if (!response.status.isSuccess()) {
                val bodyText = runCatching { response.bodyAsText() }
                    .getOrDefault("<failed to read body>")
                retryingHttpClient.config.log("FetchWithRetry") {
                    "attempt=$attempt url=$urlString status=${response.status.value} body=$bodyText"
                }
                // A retryable status waits out the backoff and moves on to the next attempt;
                // otherwise the body is decoded as is.
                if (retryingHttpClient.checkStatus(response.status, urlString, response.headers["Retry-After"])) {
                    // attempt counts from zero, so the first retry waits backoffDelay(0).
                    delay(retryingHttpClient.backoffDelay(attempt))
                    attempt++
                    continue
                }
            }

            return retryingHttpClient.json.decodeFromString(
                SpotifyPagingObject.serializer(SpotifyTrackItem.serializer()),
                response.bodyAsText(),
            )
        } catch (t: Throwable) {
            // Cancellation is rethrown unchanged so it is never swallowed as a retryable failure.
            if (t is CancellationException) throw t
            val e = t.toException()
            if (e.isRetryable()) throw e
            if (e is RateLimitedException) {
                lastError = e
                // waitOnRetryAfter is false, so this branch always rethrows.
                if (waitOnRetryAfter && attempt != maxRetries - 1) {
                    delay(e.retryAfterMs)
                } else throw e
            } else {
                retryingHttpClient.config.log("FetchWithRetry") {
                    "attempt=$attempt cause=${e::class.simpleName}: ${e.message}"
                }
                lastError = e
                // On the third attempt (index 2) the error is thrown instead of sleeping before a
                // retry that would never run.
                if (attempt == maxRetries - 1) throw e
                delay(retryingHttpClient.backoffDelay(attempt))
            }
        }
        attempt++
    }
    // Reached only when checkStatus requested a retry on the last attempt. lastError is then
    // either from an earlier thrown attempt or null, in which case the generic message is used.
    throw lastError ?: Exception("Request failed after $maxRetries attempts")
}
