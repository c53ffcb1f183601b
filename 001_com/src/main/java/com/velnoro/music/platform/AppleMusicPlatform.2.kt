package com.velnoro.music.platform

import com.velnoro.network.RateLimitedException
import com.velnoro.network.isRetryable
import com.velnoro.network.toException
import com.velnoro.p3.platform.applemusic.models.AppleMusicListDocument
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

class AppleMusicPlatform {

    /**
     * Makes at most maxRetries attempts and either returns the decoded document or throws; it
     * never returns null.
     */
    private suspend fun fetchWithRetry(
        url: String,
        query: String? = null,
        headerValue: String
    ): AppleMusicListDocument {
        val maxRetries = 3
        val waitOnRateLimit = true
        var lastError: Exception? = null

        for (attempt in 0 until maxRetries) {
            try {
                val response = retrier.client.request {
                    url(url)
                    if (query != null) {
                        applyUserHeaders(headerValue, query, this)
                    } else {
                        applyAuthHeaders(headerValue, this)
                    }
                }

                if (!response.status.isSuccess()) {
                    // A failure reading the body only replaces the logged text, so the warning is
                    // still written.
                    val body = runCatching { response.bodyAsText() }.getOrDefault("<failed to read body>")
                    retrier.logger.warn("FetchWithRetry") { "Non-success response (attempt=${attempt + 1}) url='$url' status='${response.status}' body='$body'" }

                    if (retrier.checkStatus(response.status, url, response.headers["Retry-After"])) {
                        delay(retrier.backoffDelay(attempt))
                        // On the last attempt this continue ends the loop, so the throw after the
                        // loop runs.
                        continue
                    }
                }

                // Non-retryable responses are still handed to the decoder
                val bodyText = response.bodyAsText()
                return retrier.json.decodeFromString<AppleMusicListDocument>(bodyText)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                val error = t.toException()
                if (error.isRetryable()) {
                    throw error
                }
                if (error is RateLimitedException) {
                    lastError = error
                    // Waits only when another attempt remains. With maxRetries 3, a rate limit on
                    // attempt index 2 is thrown at once.
                    if (waitOnRateLimit && attempt != maxRetries - 1) {
                        delay(error.retryAfterMillis)
                        continue
                    }
                    throw error
                }
                retrier.logger.warn("FetchWithRetry") { "Request failed (attempt ${attempt + 1}): ${error.message}" }
                lastError = error
                if (attempt == maxRetries - 1) {
                    throw error
                }
                delay(retrier.backoffDelay(attempt))
            }
        }

        // Reached only through a continue on the last attempt. If every attempt took the status
        // path, lastError is still null and the generic exception is thrown.
        throw lastError ?: Exception("Request failed after $maxRetries attempts")
    }

}
