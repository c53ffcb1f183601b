/*
 * Sends the stored JSON body as a POST to the Apple Music library playlists endpoint and decodes
 * the reply into an AppleMusicListDocument, with up to three attempts. Each attempt builds its
 * headers through owner and logs any non-success reply. If checkStatus returns true, it backs off
 * and retries; otherwise it decodes the body. Caught failures are rethrown, waited out by
 * retryAfterMs, or retried after backoffDelay.
 */
package com.velnoro.music.platform

import com.velnoro.network.RateLimitedException
import com.velnoro.network.isRetryable
import com.velnoro.network.toException
import com.velnoro.p3.platform.applemusic.models.AppleMusicListDocument

import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

private class FetchPlaylistsWithRetry(
  private val owner: AppleMusicPlatform,
  private val developerToken: String,
  private val userToken: String,
  private val requestBody: JsonObject
) {

  suspend fun fetchPlaylists(): AppleMusicListDocument {
    val client = owner.client
    val url = "https://api.music.apple.com/v1/me/library/playlists"
    val maxAttempts = 3
    val failFast = true

    var lastException: Exception? = null
    // attempt runs 0, 1, 2, and return@repeat ends only the current attempt, so the loop moves on
    // to the next one.
    repeat(maxAttempts) { attempt ->
      try {
        val response = client.httpClient
          .request(url) {
            method = HttpMethod.Post
            owner.applyUserHeaders(developerToken, userToken, this)
            setBody(owner.json.encodeToString(JsonObject.serializer(), requestBody))
          }

        if (!response.status.isSuccess()) {
          // Reading the body for the log can fail too; runCatching keeps that from aborting the
          // attempt.
          val bodyPreview = runCatching { response.bodyAsText() }.getOrElse { "<failed to read body>" }
          client.config.log("FetchWithRetry", NonSuccessResponseMessage(attempt, url, response, bodyPreview))

          // Only retry when the status is considered retryable; otherwise fall through and decode the body
          if (client.checkStatus(response.status, url, response.headers["Retry-After"])) {
            delay(client.backoffDelay(attempt))
            return@repeat
          }
        }

        val bodyText = response.bodyAsText()
        return client.json.decodeFromString(AppleMusicListDocument.serializer(), bodyText)
      } catch (cancellationException: CancellationException) {
        // Rethrown before the general Throwable catch so that coroutine cancellation never reaches
        // the retry logic.
        throw cancellationException
      } catch (throwable: Throwable) {
        val exception = throwable.toException()
        if (exception.isRetryable()) throw exception

        // Rate limiting waits for the server-provided delay instead of the regular backoff
        if (exception is RateLimitedException) {
          lastException = exception
          // With failFast true, a rate limit on attempt 0 or 1 is waited out, while one on attempt
          // 2 is thrown.
          if (!failFast || attempt == maxAttempts - 1) throw exception
          delay(exception.retryAfterMs)
          return@repeat
        }

        client.config.log("FetchWithRetry", RequestFailedMessage(attempt, exception))
        lastException = exception
        if (attempt == maxAttempts - 1) throw exception
        delay(client.backoffDelay(attempt))
      }
    }

    // Reached only when every attempt ended through return@repeat; lastException then holds the
    // most recently caught failure, or null if none was caught.
    throw lastException ?: Exception("Request failed after $maxAttempts attempts")
  }
}
