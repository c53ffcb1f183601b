package com.velnoro.platform.spotify.api

import com.velnoro.djlibrary.domain.core.Repository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger2
import com.velnoro.network.RateLimitedException
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.isRetryable
import com.velnoro.network.toException
import com.velnoro.music.platform.RateLimiter2
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.spotify.models.SpotifyAlbum
import com.velnoro.p3.platform.spotify.models.SpotifyAlbumsResponse
import com.velnoro.p3.platform.spotify.models.SpotifyTrackItem
import com.velnoro.p3.platform.spotify.models.SpotifyUser
import io.ktor.client.request.prepareRequest
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

open class SpotifyApi(
    private val httpClient: RetryingHttpClient,
    private val repository: Repository,
    private val logger: Logger2,
    private val config: RateLimiter2,
    private val clock: Clock = Clock.System,
) : SearchProvider {

    override val sourceType: SourceType = SourceType.SPOTIFY
    private var cachedUser: Pair<String, SpotifyUser>? = null

    /** One cached Spotify page with its total count, whether more pages follow, and when it was read. */
    private class CacheEntry(
        val items: List<SpotifyTrackItem>,
        val total: Int?,
        val hasMore: Boolean,
        val readAtMs: Long,
    )

    // Cached Spotify pages, keyed by string.
    private val pageCache = mutableMapOf<String, CacheEntry>()

    private val mutex = Mutex()

    /**
     * Volatile makes a write from one thread visible to reads on other threads.
     */
    @Volatile
    private var authorized = false

    /** One Spotify page: its items, the listed count, the next page URL and the total count. */
    private class PageChunk(
        val items: List<SpotifyTrackItem>,
        val listedCount: Int,
        val next: String?,
        val total: Int?,
    )

    /** Fetches `/v1/albums?ids=...` and returns the albums of the response. */
    private suspend fun fetchAlbums(token: String, ids: List<String>): List<SpotifyAlbum> {
        /**
         * Ids are comma-joined into one query, so ["a", "b"] becomes ids=a,b.
         */
        val url = "https://api.spotify.com/v1/albums?ids=${ids.joinToString(",")}"
        val response = apiCall {
            val maxAttempts = 3
            var lastError: Exception? = null
            // With maxAttempts 3, attempts run as 0, 1 and 2, and each backoff is computed from
            // that index.
            for (attempt in 0 until maxAttempts) {
                try {
                    val httpResponse = httpClient.client.prepareRequest(url) { setBearerAuthorization(token) }.execute()
                    if (!httpResponse.status.isSuccess()) {
                        // A failed body read is replaced by a placeholder, so logging a bad status
                        // cannot itself throw.
                        val body = runCatching { httpResponse.bodyAsText() }.getOrDefault("<failed to read body>")
                        httpClient.logger.warn("FetchWithRetry") {
                            "Attempt $attempt for $url returned ${httpResponse.status}: $body"
                        }
                        // Retryable statuses wait and try again; any other status falls through to decoding.
                        if (httpClient.shouldRetry(httpResponse.status, url, httpResponse.headers["Retry-After"])) {
                            delay(httpClient.backoffDelay(attempt))
                            continue
                        }
                    }
                    return@apiCall httpClient.json.decodeFromString(
                        SpotifyAlbumsResponse.serializer(),
                        httpResponse.bodyAsText(),
                    )
                } catch (e: CancellationException) {
                    // Cancellation is rethrown before the general Throwable handler, so a
                    // cancelled coroutine is not logged or retried as an ordinary failure.
                    throw e
                } catch (t: Throwable) {
                    val error = t.toException()
                    if (error.isRetryable()) throw error
                    // Rate-limited requests are not retried here.
                    if (error is RateLimitedException) throw error
                    httpClient.logger.warn("FetchWithRetry") { "Attempt $attempt failed: ${error.message}" }
                    lastError = error
                    // On the final attempt the actual error is thrown, not the generic message
                    // below.
                    if (attempt == maxAttempts - 1) throw error
                    delay(httpClient.backoffDelay(attempt))
                }
            }
            // Reached only when the last attempt ends with a retryable status. lastError then
            // holds an earlier exception if any attempt threw, and is otherwise null, which gives
            // the generic exception.
            throw lastError ?: Exception("Request failed after $maxAttempts attempts")
        }
        return response.albums
    }

}
