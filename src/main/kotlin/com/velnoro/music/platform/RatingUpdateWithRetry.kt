/*
 * Sends a user rating as a JSON PUT to the Apple Music ratings endpoint for one kind and id, and
 * decodes the reply as an AppleMusicListDocument. runSuspend makes up to three attempts using the
 * owner's shared client, user headers and JSON settings. Non-success statuses, rate limits and
 * other failures each lead either to a wait and another attempt or to an exception.
 */
package com.velnoro.music.platform

import com.velnoro.p3.platform.applemusic.models.AppleMusicListDocument
import com.velnoro.network.RateLimitedException
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.isRetryable
import com.velnoro.network.toException
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

/**
 * Backing class for the rating mutation functions using the retrying HTTP wrapper.
 */
internal class RatingUpdateWithRetry(
    private val owner: AppleMusicPlatform,
    private val kind: String,
    private val id: String,
    private val developerToken: String,
    private val userToken: String,
    private val body: JsonObject,
) {
    suspend fun runSuspend(): AppleMusicListDocument {
        val client = owner.client
        // The id is URL-encoded so that characters such as slashes or spaces stay inside one path
        // segment, while kind is inserted as given.
        val encodedId = id.encodeURLParameter()
        val url = "https://api.music.apple.com/v1/me/ratings/$kind/$encodedId"
        val maxRetries = 3
        val enableRetry = true
        var lastError: Exception? = null

        // Attempts are numbered 0, 1 and 2, and the catch branches treat maxRetries - 1 as the
        // last one, where they throw instead of waiting.
        for (attempt in 0 until maxRetries) {
            try {
                val response = client.client.put {
                    url(url)
                    owner.applyUserHeaders(developerToken, userToken, this)
                    setBody(owner.json.encodeToString(JsonObject.serializer(), this@RatingUpdateWithRetry.body))
                }

                if (!response.status.isSuccess()) {
                    val errorBody = runCatching { response.bodyAsText() }.getOrNull() ?: "<failed to read body>"
                    client.config.log(
                        "FetchWithRetry",
                        NonSuccessResponseMessage(
                            attempt = attempt,
                            url = url,
                            response = response,
                            body = errorBody,
                        ),
                    )
                    // A true result means the status is worth another attempt after backing off.
                    if (client.checkStatus(response.status, url, response.headers["Retry-After"])) {
                        delay(client.backoffDelay(attempt))
                        continue
                    }
                }

                // This line is reached on success or when checkStatus declines a retry, so a
                // non-success body is still decoded here, and a decode failure goes to the catch
                // below.
                val rawBody = response.bodyAsText()
                return client.json.decodeFromString<AppleMusicListDocument>(rawBody)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                val ex = e.toException()
                if (ex.isRetryable()) throw ex
                // A rate limit waits for the exception's own retryAfterMs rather than for the
                // client backoff.
                if (ex is RateLimitedException) {
                    lastError = ex
                    if (!enableRetry || attempt == maxRetries - 1) throw ex
                    delay(ex.retryAfterMs)
                    continue
                }
                client.config.log("FetchWithRetry", RequestFailedMessage(attempt, ex))
                lastError = ex
                if (attempt == maxRetries - 1) throw ex
                delay(client.backoffDelay(attempt))
            }
        }
        // This is reached when the last attempt ends through the status-retry continue, so
        // lastError is either null or an earlier attempt's exception.
        throw lastError ?: Exception("Request failed after $maxRetries attempts")
    }
}
