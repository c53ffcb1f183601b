package com.velnoro.platform.spotify.api

import com.velnoro.network.RateLimitedException
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.isRetryable
import com.velnoro.network.toException
import com.velnoro.p3.platform.spotify.models.SpotifyPagingObject
import com.velnoro.p3.platform.spotify.models.SpotifyPlaylist

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareRequest
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * Fetches a Spotify URL as [SpotifyPagingObject] of [SpotifyPlaylist], with manual retry and backoff.
 *
 * Ktor does not throw on 4xx/5xx by default, so a response that is not successful has its body read
 * for logging and is then passed to [RetryingHttpClient.checkStatus], which decides whether to back off
 * and try again. When no retry is asked for, the body is decoded and returned. Thrown failures are
 * converted with [toException]; rate limits and other failures are handled per attempt until the
 * attempts run out.
 */
internal class FetchPlaylistWithRetry(
    private val networkClient: RetryingHttpClient,
    private val url: String,
    private val requestBlock: HttpRequestBuilder.() -> Unit
) {
    private companion object {
        const val LOG_TAG = "FetchWithRetry"
    }
    suspend fun fetch(): SpotifyPagingObject<SpotifyPlaylist> {
        // Counts total attempts, including the first, so attempt runs 0, 1, 2.
        val maxRetries = 3
        val autoRetryRateLimit = false
        var lastException: Exception? = null

        repeat(maxRetries) { attempt ->
            try {
                val statement = networkClient.client.prepareRequest(url) {
                    requestBlock()
                }
                val response: HttpResponse = statement.execute()

                return when {
                    response.status.isSuccess() -> {
                        decodeSuccessBody(response)
                    }
                    else -> {
                        val errorBody = runCatching { response.bodyAsText() }
                            .getOrElse { "<failed to read body>" }
                        networkClient.config.log(LOG_TAG) {
                            "Attempt ${attempt + 1} to $url failed with ${response.status}: $errorBody"
                        }
                        if (networkClient.checkStatus(
                                response.status,
                                url,
                                response.headers["Retry-After"]
                            )
                        ) {
                            // Sleep then next loop iteration performs another attempt.
                            delay(networkClient.backoffDelay(attempt))
                            // Acts as a continue for repeat; a bare return would leave fetch. When
                            // the last attempt asks for a retry, the loop ends after the delay and
                            // control reaches the final throw.
                            return@repeat
                        }
                        // When checkStatus declines a retry, the error body is decoded as a page;
                        // a decode failure is thrown here and handled by the catch below.
                        decodeSuccessBody(response)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown first so coroutine cancellation is never caught by the Throwable
                // handler below and turned into a retry.
                throw e
            } catch (e: Throwable) {
                // Normalize whatever was thrown into an Exception before classifying it.
                val ex = e.toException()
                if (ex.isRetryable()) throw ex

                if (ex is RateLimitedException) {
                    lastException = ex
                    if (autoRetryRateLimit &&
                        attempt < maxRetries - 1
                    ) {
                        delay(ex.retryAfterMs)
                        return@repeat
                    }
                    throw ex
                }

                networkClient.config.log(LOG_TAG) {
                    "Attempt ${attempt + 1} failed: ${ex.message}"
                }
                lastException = ex
                // Only attempts 0 and 1 back off; attempt 2 rethrows, so this path waits at most
                // twice.
                if (attempt < maxRetries - 1) {
                    delay(networkClient.backoffDelay(attempt))
                } else {
                    throw ex
                }
            }
        }

        // Reached only when the last attempt asked for a status retry; lastException then holds an
        // earlier thrown failure, or null if none was thrown.
        throw lastException
            ?: Exception("Request failed after $maxRetries attempts")
    }

    /**
     * Reads the full response body and deserializes [SpotifyPagingObject] of [SpotifyPlaylist].
     *
     * This is the only place we deserialize: after a 2xx check for the OK path, or after a non-2xx
     * body was used for logging and retry handling chose to stop.
     */
    private suspend fun decodeSuccessBody(response: HttpResponse): SpotifyPagingObject<SpotifyPlaylist> {
        val body = response.bodyAsText()
        return networkClient.json.decodeFromString<SpotifyPagingObject<SpotifyPlaylist>>(body)
    }

}
