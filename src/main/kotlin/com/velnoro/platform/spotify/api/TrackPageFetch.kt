/*
 * Requests one page of track items and decodes it as a paging object, trying up to three times.
 * Non-success responses are logged with their body, and the client decides whether to back off and
 * retry. Thrown errors are converted, and rate-limit errors are handled apart from other failures,
 * which are logged and retried with backoff.
 */
package com.velnoro.platform.spotify.api

import com.velnoro.network.RateLimitedException
import com.velnoro.network.ApiClient
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.isRetryable
import com.velnoro.network.toException
import com.velnoro.p3.platform.spotify.models.SpotifyPagingObject
import com.velnoro.p3.platform.spotify.models.SpotifyTrackItem
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Fetches one page of Spotify track items, retrying failed requests with backoff.
 */
private class TrackPageFetch(
    private val api: SpotifyApi,
    private val urlRef: Ref.ObjectRef<String>,
    private val requestBlock: HttpRequestBuilder.() -> Unit,
) {
    suspend fun runSuspend(): SpotifyPagingObject<SpotifyTrackItem> {
        val client = api.httpClient
        // The URL is read once, so changing the shared reference mid-call does not affect these
        // attempts.
        val url = urlRef.element
        val retries = 3
        val retryOn429 = false

        var lastException: Exception? = null
        for (attempt in 0 until retries) {
            try {
                val httpResponse = client.httpClient.request(url, requestBlock)

                if (!httpResponse.status.isSuccess()) {
                    // Reading the error body can itself fail, and the placeholder keeps logging
                    // from being cut short.
                    val errorBody = runCatching {
                        httpResponse.bodyAsText()
                    }.getOrDefault("<failed to read body>")
                    client.config.log(
                        "FetchWithRetry",
                        ApiClient.NonSuccessLogAction(
                            attempt,
                            url,
                            httpResponse,
                            errorBody,
                        ),
                    )
                    val retryable = client.checkStatus(
                        status = httpResponse.status,
                        url = url,
                        retryAfterHeader = httpResponse.headers["Retry-After"],
                    )
                    // A retryable status sleeps for this attempt's backoff and loops. On attempt
                    // 2, continue ends the loop and reaches the final throw.
                    if (retryable) delay(client.backoffDelay(attempt))
                    if (retryable) continue
                }

                val body = httpResponse.bodyAsText()
                return client.json.decodeFromString(
                    SpotifyPagingObject.serializer(SpotifyTrackItem.serializer()),
                    body,
                )
            } catch (e: CancellationException) {
                // Rethrown at once so cancellation stops the coroutine instead of counting as a
                // failed attempt.
                throw e
            } catch (e: Throwable) {
                val ex = e.toException()
                if (ex.isRetryable()) {
                    throw ex
                }

                if (ex is RateLimitedException) {
                    lastException = ex
                    // A rate-limit error is thrown straight away unless retryOn429 is set and
                    // attempts remain.
                    if (!retryOn429 || attempt == retries - 1) {
                        throw ex
                    }
                    delay(ex.retryAfterMs)
                    continue
                }

                client.config.log(
                    "FetchWithRetry",
                    ApiClient.FailureLogAction(attempt, ex),
                )
                lastException = ex
                // Other failures are retried after backoff, and the failure on attempt 2 is thrown
                // as it is.
                if (attempt == retries - 1) {
                    throw ex
                }
                delay(client.backoffDelay(attempt))
            }
        }
        // Reached only after a retryable status on the last attempt, and throws an earlier
        // recorded error if there is one.
        throw lastException ?: Exception("Request failed after $retries attempts")
    }
}
