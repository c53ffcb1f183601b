package com.velnoro.p3.platform.soundcloud

import com.velnoro.network.ApiClient
import com.velnoro.network.RateLimitedException
import com.velnoro.network.isRetryable
import com.velnoro.network.toException
import com.velnoro.music.platform.AuthState

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.serialization.decodeFromString

internal class SoundcloudSource(
    private val apiClient: ApiClient,
) {
    suspend fun fetchAll(auth: AuthState): List<SoundcloudPlaylist> {
        // Any auth other than AuthState.Authenticated throws ClassCastException here, before any
        // request is made.
        val accessToken = (auth as AuthState.Authenticated).accessToken
        val results = mutableListOf<SoundcloudPlaylist>()
        var nextUrl: String? = "https://api.soundcloud.com/me/playlists"

        // Follow next_href until the last page.
        while (nextUrl != null) {
            val configure: HttpRequestBuilder.() -> Unit = { bearerAuth(accessToken) }
            val url: String = nextUrl
            val maxAttempts = 3
            val retryOnRateLimit = true
            val response: SoundcloudPagedResponse<SoundcloudPlaylist> = run fetch@{
                var lastError: Exception? = null
                for (attempt in 0 until maxAttempts) {
                    try {
                        val httpResponse = apiClient.httpClient.request(url, configure)
                        if (!httpResponse.status.isSuccess()) {
                            // A body that cannot be read still gets logged, with a placeholder, so
                            // the status is never lost.
                            val bodyText = runCatching { httpResponse.bodyAsText() }
                                .getOrDefault("<failed to read body>")
                            apiClient.logger.warn(
                                "FetchWithRetry",
                                ApiClient.NonSuccessLogAction(attempt, url, httpResponse, bodyText),
                            )
                            if (apiClient.shouldRetry(httpResponse.status, url, httpResponse.headers["Retry-After"])) {
                                delay(apiClient.backoffDelay(attempt))
                                continue
                            }
                        }
                        // A status that is not retried still has its body decoded.
                        return@fetch apiClient.json.decodeFromString<SoundcloudPagedResponse<SoundcloudPlaylist>>(
                            httpResponse.bodyAsText()
                        )
                    } catch (e: CancellationException) {
                        // Rethrown first so coroutine cancellation is not handled as a failed
                        // attempt by the Throwable catch below.
                        throw e
                    } catch (t: Throwable) {
                        val error = t.toException()
                        if (error.isRetryable()) {
                            throw error
                        }
                        if (error is RateLimitedException) {
                            lastError = error
                            // A rate limit on the last attempt is thrown rather than waited out.
                            if (retryOnRateLimit && attempt != maxAttempts - 1) {
                                delay(error.retryAfterMillis)
                                continue
                            }
                            throw error
                        }
                        apiClient.logger.warn("FetchWithRetry", ApiClient.FailureLogAction(attempt, error))
                        lastError = error
                        // Other failures are retried with backoff until the third attempt, which
                        // rethrows.
                        if (attempt == maxAttempts - 1) {
                            throw error
                        }
                        delay(apiClient.backoffDelay(attempt))
                    }
                }
                // Reached only when the final attempt's non-success status was marked for retry;
                // lastError then holds an earlier caught error, if there was one.
                throw lastError ?: Exception("Request failed after $maxAttempts attempts")
            }
            // Pages are appended in fetch order, so results keep the API's ordering.
            results.addAll(response.collection)
            nextUrl = response.next_href
        }

        return results
    }
}
