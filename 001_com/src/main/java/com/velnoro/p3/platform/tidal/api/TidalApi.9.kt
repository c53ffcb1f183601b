package com.velnoro.p3.platform.tidal.api

import com.velnoro.music.platform.SearchProvider
import com.velnoro.music.platform.RateLimiter
import com.velnoro.p3.platform.tidal.models.TidalJsonApiDocument
import com.velnoro.p3.platform.tidal.models.TidalJsonApiResource
import com.velnoro.p3.platform.tidal.models.TidalPlaylist
import com.velnoro.djlibrary.domain.core.Settings
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.network.NetworkException
import com.velnoro.network.RateLimitedException
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.isRetryable
import com.velnoro.network.toException
import com.velnoro.p3.logging.Logger2
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

@Suppress("TooManyFunctions")
class TidalApi(
  private val httpClient: RetryingHttpClient,
  private val settings: Settings,
  private val platformContext: RateLimiter,
  private val logger: Logger2,
) : SearchProvider {
  override val sourceType = SourceType.TIDAL

  private var ready = false

  private companion object {
    private const val TIDAL_API_BASE = "https://openapi.tidal.com/v2"
    private const val PATH_PLAYLISTS = "/playlists"

    private const val MAX_RETRY_ATTEMPTS = 3
  }

  private suspend fun fetchPlaylist(
    accessToken: String,
    playlistId: String,
  ): TidalPlaylist {
    val url = "$TIDAL_API_BASE$PATH_PLAYLISTS/$playlistId"
    val maxAttempts = MAX_RETRY_ATTEMPTS
    var lastError: Exception? = null

    repeat(maxAttempts) { attempt ->
      val body = try {
        val response: HttpResponse = httpClient.client.request(url) {
          addAuthHeader(accessToken, this)
          // Inside the request builder `this` is the builder, so the enclosing instance is named
          // explicitly.
          parameter("countryCode", readCountryCode(this@TidalApi))
        }

        if (!response.status.isSuccess()) {
          val responseBody =
            runCatching { response.bodyAsText() }.getOrDefault("<failed to read body>")
          httpClient.config.warn("FetchWithRetry") {
            "Attempt $attempt for $url returned ${response.status}: $responseBody"
          }
          // Statuses the client does not retry fall through to decoding.
          if (httpClient.checkStatus(response.status, url, response.headers[HttpHeaders.RetryAfter])) {
            delay(httpClient.backoffDelay(attempt))
            // Acts as `continue`; lastError is not set here, so if the final attempt ends on this
            // path the generic exception below is thrown.
            return@repeat
          }
        }

        httpClient.json.decodeFromString(
          TidalJsonApiDocument.serializer(TidalJsonApiResource.serializer()),
          response.bodyAsText(),
        )
      } catch (ce: CancellationException) {
        // Cancellation is rethrown so the catch-all below cannot turn a cancelled coroutine into a
        // retry.
        throw ce
      } catch (t: Throwable) {
        val e = t.toException()
        if (e.isRetryable()) throw e
        if (e is RateLimitedException) {
          lastError = e
          // The last attempt rethrows instead of sleeping, since no attempt follows.
          if (attempt < maxAttempts - 1) {
            delay(e.retryAfterMs)
          } else {
            throw e
          }
          return@repeat
        }
        httpClient.config.warn("FetchWithRetry") { "Attempt $attempt failed: ${e.message}" }
        lastError = e
        if (attempt < maxAttempts - 1) {
          delay(httpClient.backoffDelay(attempt))
        } else {
          throw e
        }
        return@repeat
      }

      val resources = indexResources(listOf(body.data), body.included)
      // Falls back to the unresolved primary resource when resolution yields null.
      val resolved = resolveResource(body.data, resources) ?: body.data
      // `return` inside the inline `repeat` leaves fetchPlaylist itself, ending the loop on the
      // first decoded response.
      return parsePlaylist(resolved) ?: throw NetworkException("Missing playlist attributes")
    }

    // Reached only when the final attempt left through the status check rather than by throwing.
    throw lastError ?: Exception("Request failed after $maxAttempts attempts")
  }
}
