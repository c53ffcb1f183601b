package com.velnoro.p3.platform.youtube.api

import com.velnoro.djlibrary.domain.core.R
import com.velnoro.p3.logging.Logger2
import com.velnoro.network.RateLimitedException
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.isRetryable
import com.velnoro.network.rethrowFailure
import com.velnoro.network.toException
import com.velnoro.music.platform.SearchProvider
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

class YouTubeApi(
    private val networkClient: RetryingHttpClient,
    private val settings: R,
    private val logger: Logger2
) : SearchProvider {

    companion object {
        internal const val MAX_RETRY_ATTEMPTS = 3
    }

    // Fetches the "Liked" playlist (id LL); any failure falls back to the locally built one.
    private suspend fun fetchPlaylist(
        authToken: String
    ): YouTubePlaylist {
        return try {
            val url =
                "https://www.googleapis.com/youtube/v3/playlists?part=snippet,contentDetails,status&id=LL"
            val response = fetchWithRetry(url, authToken)
            // An empty items list also falls back to the built playlist.
            response.items.firstOrNull()?.let { normalizePlaylist(it) } ?: buildLikedPlaylist()
        } catch (e: Exception) {
            // Exceptions that rethrowFailure rethrows escape here; every other failure is logged
            // and answered with the locally built playlist.
            e.rethrowFailure()
            logger.w("YouTubeApi") { describeFetchError(e) }
            buildLikedPlaylist()
        }
    }

    private suspend fun fetchWithRetry(
        url: String,
        authToken: String
    ): YouTubePlaylistsResponse {
        var lastError: Exception? = null
        repeat(MAX_RETRY_ATTEMPTS) { attempt ->
            try {
                val response = networkClient.getClient().request(url) {
                    applyBearerAuth(authToken, this)
                }
                if (!response.status.isSuccess()) {
                    // A failure to read the body must not abort the attempt, so a placeholder is
                    // logged instead.
                    val bodyText = runCatching { response.bodyAsText() }
                        .getOrDefault("<failed to read body>")

                    networkClient.getLogger().w("FetchWithRetry") {
                        "Attempt ${attempt + 1} failed with ${response.status} for $url: $bodyText"
                    }

                    val retryAfterSeconds = response.headers["Retry-After"]
                    // A true result means the status is worth retrying: back off, then start the
                    // next attempt. The header value is null when it is absent.
                    if (networkClient.checkStatus(response.status, url, retryAfterSeconds)) {
                        delay(networkClient.backoffDelay(attempt))
                        return@repeat
                    }
                }

                // A non-retryable status that did not throw still has its body decoded.
                val body = response.bodyAsText()
                return networkClient.getJson()
                    .decodeFromString(YouTubePlaylistsResponse.serializer(), body)
            } catch (e: CancellationException) {
                // Rethrown first so that cancellation is not caught by the Throwable branch and
                // retried.
                throw e
            } catch (e: Throwable) {
                val asException = e.toException()
                if (asException.isRetryable()) {
                    throw asException
                }

                // Waits the server-given retryAfterMs instead of the backoff; the last attempt
                // throws instead of waiting.
                if (asException is RateLimitedException) {
                    lastError = asException
                    if (attempt != MAX_RETRY_ATTEMPTS - 1) {
                        delay(asException.retryAfterMs)
                        return@repeat
                    }
                    throw asException
                }

                networkClient.getLogger().w("FetchWithRetry") {
                    "Attempt ${attempt + 1} failed: ${asException.message}"
                }
                lastError = asException
                if (attempt == MAX_RETRY_ATTEMPTS - 1) {
                    throw asException
                }

                delay(networkClient.backoffDelay(attempt))
            }
        }

        // Reached only if every attempt retried. lastError stays null when all of them retried on
        // status, so the generic exception is thrown.
        throw lastError ?: Exception("Request failed after $MAX_RETRY_ATTEMPTS attempts")
    }

}
