/*
 * Deletes one SoundCloud playlist by id and reports the outcome as a Boolean instead of throwing.
 * Each loop pass sends one DELETE request, built by DeleteRequestConfigurer with the token,
 * through the source's shared ApiClient. That client also supplies the retry policy, the backoff
 * delays, the logger and the JSON decoder. Any exception that escapes the loop is passed to
 * rethrowFailure, then logged through the source logger, and false is returned.
 */
package com.velnoro.p3.platform.soundcloud

import com.velnoro.network.ApiClient
import com.velnoro.network.RateLimitedException
import com.velnoro.network.isRetryable
import com.velnoro.network.rethrowFailure
import com.velnoro.network.toException
import com.velnoro.music.platform.AuthState

import io.ktor.client.request.prepareRequest
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.serialization.decodeFromString

/**
 * Executes one `DELETE /playlists/{id}` call with retry/rate-limit handling, using
 * [DeleteRequestConfigurer], returning `true` on success or `false` (with an
 * `SoundcloudApi` log entry) on failure.
 */
internal class DeletePlaylistAction(
    private val auth: AuthState,
    private val playlistId: Long,
    private val source: SoundcloudSource,
) {
    suspend fun deletePlaylist(): Boolean {
        // Auth must already be Authenticated; this cast runs outside the try, so any other state
        // throws to the caller rather than returning false.
        val auth = auth as AuthState.Authenticated
        val token = auth.accessToken
        val url = "https://api.soundcloud.com/playlists/$playlistId"

        return try {
            val configure = DeleteRequestConfigurer(token)
            val apiClient = source.apiClient
            val maxAttempts = 3
            var lastException: Exception? = null
            var attempt = 0
            while (attempt < maxAttempts) {
                try {
                    val response = apiClient.client.prepareRequest(url, configure).execute()
                    if (!response.status.isSuccess()) {
                        val body = runCatching { response.bodyAsText() }.getOrDefault("<failed to read body>")

                        apiClient.logger.warn("FetchWithRetry", ApiClient.NonSuccessLogAction(attempt, url, response, body))
                        // If the client accepts the status, the loop waits its backoff for this
                        // attempt and spends an attempt. Otherwise execution falls through and the
                        // error body is decoded below.
                        if (apiClient.shouldRetry(response.status, url, response.headers["Retry-After"])) {
                            delay(apiClient.retryDelay(attempt))
                            attempt++
                            continue
                        }
                    }
                    val json = response.bodyAsText()

                    apiClient.json.decodeFromString<Unit>(json)
                    return true
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    val error = t.toException()
                    // Errors that isRetryable accepts are thrown straight out of the loop, so they
                    // are not retried here.
                    if (error.isRetryable()) {
                        throw error
                    }
                    if (error is RateLimitedException) {
                        lastException = error
                        // Rate-limited attempts wait for the server-provided delay before retrying
                        if (attempt != maxAttempts - 1) {
                            delay(error.retryAfterMs)
                            attempt++
                            continue
                        }
                        throw error
                    }
                    apiClient.logger.warn("FetchWithRetry", ApiClient.FailureLogAction(attempt, error))
                    lastException = error
                    // With three attempts, ordinary failures on attempts 0 and 1 wait
                    // retryDelay(0) and retryDelay(1), and a failure on attempt 2 throws.
                    if (attempt == maxAttempts - 1) {
                        throw error
                    }
                    delay(apiClient.retryDelay(attempt))
                }
                attempt++
            }
            // Reached when a status retry consumes the last attempt; with no caught exception, a
            // generic one is thrown.
            throw lastException ?: Exception("Request failed after $maxAttempts attempts")
        } catch (e: Exception) {
            // Only after this returns is the error logged and false returned.
            e.rethrowFailure()

            source.logger.error("SoundcloudApi", "Error deleting playlist: ${e.message}", e)
            false
        }
    }
}
