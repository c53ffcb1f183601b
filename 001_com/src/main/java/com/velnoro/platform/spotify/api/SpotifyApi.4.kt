package com.velnoro.platform.spotify.api

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.SpotifyConfig
import com.velnoro.p3.logging.Logger
import com.velnoro.network.RateLimitException
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.RetryingHttpClient.FailureLogAction
import com.velnoro.network.RetryingHttpClient.NonSuccessLogAction
import com.velnoro.network.isRetryable
import com.velnoro.network.rethrowFailure
import com.velnoro.network.toException
import com.velnoro.music.platform.RateLimiter2
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.spotify.models.SpotifyAlbum
import com.velnoro.p3.platform.spotify.models.SpotifyTrackItem
import com.velnoro.p3.platform.spotify.models.SpotifyUser
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlin.time.Clock
import java.util.concurrent.CancellationException

/** Spotify Web API client. */
open class SpotifyApi(
  private val httpClient: RetryingHttpClient,
  private val config: SpotifyConfig,
  private val logger: Logger,
  private val rateLimiter: RateLimiter2
) : SearchProvider {
  private val clock: Clock = Clock.System
  override val sourceType: SourceType = SourceType.SPOTIFY

  private var cachedUser: Pair<String, SpotifyUser>? = null

  private class CacheEntry(
    val items: List<SpotifyTrackItem>,
    val total: Int?,
    val hasMore: Boolean,
    val readAtMs: Long
  )

  private class PageChunk(
    val items: List<SpotifyTrackItem>,
    val listedCount: Int,
    val next: String?,
    val total: Int?
  )

  private val pageCache = mutableMapOf<String, CacheEntry>()

  private val mutex = Mutex()

  @Volatile
  private var authorized = false

  /**
   * Fetches full album details for the given album ids, returning those that could be loaded.
   * A failure for a single album is logged and the album skipped.
   */
  private suspend fun fetchAlbums(
    token: String,
    albumIds: List<String>
  ): List<SpotifyAlbum> {
    // The auth builder is built once and reused for every album and attempt.
    val request: HttpRequestBuilder.() -> Unit = { setBearerAuthorizationFor(token, this) }
    val results = mutableListOf<SpotifyAlbum>()
    for (id in albumIds) {
      val url = "https://api.spotify.com/v1/albums/$id"
      try {
        val album =
          withRateLimitRetry {
            // Up to three attempts; failed attempts are logged and retried after a backoff.
            val maxAttempts = 3
            // Rate-limit errors are rethrown to the caller instead of being waited out here
            val retryRateLimited = false
            var lastError: Exception? = null
            for (attempt in 0 until maxAttempts) {
              try {
                val response = httpClient.client.request(url, request)
                if (!response.status.isSuccess()) {
                  val body =
                    runCatching { response.bodyAsText() }.getOrDefault("<failed to read body>")
                  httpClient.logger.warn(
                    "FetchWithRetry",
                    NonSuccessLogAction(attempt, url, response, body)
                  )
                  // When shouldRetry declines, execution falls through and the body is still
                  // decoded below; a decode failure is then handled by the catch.
                  if (httpClient.shouldRetry(response.status, url, response.headers["Retry-After"])) {
                    delay(httpClient.backoffDelayMs(attempt))
                    continue
                  }
                }
                return@withRateLimitRetry httpClient.json.decodeFromString<SpotifyAlbum>(
                  response.bodyAsText()
                )
              } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown before the generic catch so it is never
                // logged, retried or turned into a skipped album.
                throw e
              } catch (e: Throwable) {
                val error = toException(e)
                // Errors classed as retryable leave this loop at once, so retrying them falls to
                // withRateLimitRetry rather than these attempts.
                if (isRetryable(error)) {
                  throw error
                }
                if (error is RateLimitException) {
                  lastError = error
                  if (retryRateLimited && attempt != maxAttempts - 1) {
                    delay(error.retryAfterMs)
                    continue
                  }
                  throw error
                }
                httpClient.logger.warn("FetchWithRetry", FailureLogAction(attempt, error))
                lastError = error
                // The final attempt throws without a backoff delay.
                if (attempt == maxAttempts - 1) {
                  throw error
                }
                delay(httpClient.backoffDelayMs(attempt))
              }
            }
            // This is reached only when the last attempt ended in a retried non-success response;
            // lastError then holds an earlier caught error, if any.
            throw lastError ?: Exception("Request failed after $maxAttempts attempts")
          }
        results.add(album)
      } catch (error: Throwable) {
        // Errors that rethrowFailure lets pass are logged, and only this album is skipped.
        rethrowFailure(error)
        logger.warn("SpotifyApi") { "Failed to fetch album $id: ${error.message}" }
      }
    }
    // Results keep the order of albumIds, minus skipped albums; empty input gives an empty list.
    return results
  }
}
