package com.velnoro.network

import com.velnoro.p3.logging.Logger2
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.math.pow
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Small, domain-agnostic retrying HTTP client wrapper.
 *
 * Responsibilities
 * - Execute GET-style requests with bounded retry behavior for transient failures.
 * - Parse Retry-After for 429s and honor caller policy for whether to respect it.
 * - Map common status codes to typed exceptions (401/403/404/410 => domain exceptions).
 *
 * Non-responsibilities
 * - Does NOT perform authentication/token management.
 * - Does NOT throttle/pace outbound requests.
 *
 * Error semantics
 * - RateLimitedException is retried after its Retry-After delay only when respectRateLimit is set
 *   and attempts remain; otherwise it propagates to the caller.
 * - Errors for which isRetryable() is true propagate immediately without retry.
 * - CancellationException is always rethrown immediately.
 */
class RetryingHttpClient(
    val client: HttpClient,
    override val json: Json,
    val config: Logger2 = Logger2.create(),
) : ApiClient {
    override val httpClient: HttpClient get() = client

    override val logger: Logger2 get() = config

    override fun shouldRetry(status: HttpStatusCode, url: String, retryAfterHeader: String?): Boolean =
        checkStatus(status, url, retryAfterHeader)

    /** Raw JSON retrieval without deserialization (pure transport). */
    suspend fun fetchRawJson(
        url: String,
        configure: HttpRequestBuilder.() -> Unit = {},
        maxAttempts: Int = 3,
        respectRateLimit: Boolean = true,
    ): String {
        var lastError: Exception? = null
        for (attempt in 0 until maxAttempts) {
            try {
                val response = client.request {
                    url(url)
                    configure()
                }
                if (response.status.isSuccess()) {
                    return response.bodyAsText()
                }
                // The body is read defensively so a failed read cannot hide the status; the
                // placeholder keeps the warning readable.
                val bodyText = runCatching { response.bodyAsText() }.getOrElse { "<failed to read body>" }
                config.warn(tag = "FetchWithRetry") {
                    "Non-success RAW response (attempt=${attempt + 1}) url='$url' status='${response.status}' body='$bodyText'"
                }
                // checkStatus only returns true or throws, so statuses that should not be retried
                // reach the catch below as typed exceptions.
                val shouldRetry = checkStatus(response.status, url, response.headers["Retry-After"])
                if (!shouldRetry) return response.bodyAsText()
                delay(backoffDelay(attempt))
            } catch (e: CancellationException) {
                // Must precede the Throwable catch so coroutine cancellation is never logged,
                // delayed or retried.
                throw e
            } catch (t: Throwable) {
                val error = t.toException()
                if (error.isRetryable()) throw error
                if (error is RateLimitedException) {
                    lastError = error
                    // On the final attempt there is no point waiting, so the rate-limit error is
                    // rethrown at once.
                    if (respectRateLimit && attempt != maxAttempts - 1) {
                        // This waits for the server-supplied delay rather than the exponential
                        // backoff, and continue skips the generic failure log.
                        delay(error.retryAfterMs)
                        continue
                    }
                    throw error
                }
                config.warn(tag = "FetchWithRetry") { "Raw JSON request failed (attempt ${attempt + 1}): ${error.message}" }
                lastError = error
                // Every attempt is used up, so the latest error goes to the caller rather than the
                // generic message.
                if (attempt == maxAttempts - 1) throw error
                delay(backoffDelay(attempt))
            }
        }
        // Reached when maxAttempts is zero or less, or when the last attempt got a retryable
        // status; lastError then holds the latest caught error, if any.
        throw lastError ?: Exception("Raw JSON request failed after $maxAttempts attempts")
    }

    /** Status classification and policy application; returns true when the request should be retried. */
    fun checkStatus(status: HttpStatusCode, url: String, retryAfterHeader: String?): Boolean {
        // Branch order matters: 408 and 425 must match before the 400..499 catch-all.
        when (status.value) {
            429 -> {
                val retryAfterMs = parseRetryAfter(retryAfterHeader)
                throw RateLimitedException("Rate limited (429) url='$url'", retryAfterMs)
            }
            401 -> throw UnauthorizedException("Authentication failed. Please check your credentials.")
            403 -> throw ForbiddenException("Access denied. You do not have permission to access this resource.")
            404 -> throw NotFoundException("Resource not found. Please check the URL.")
            410 -> throw GoneException("Resource is gone. Please check the URL.")
            in 500..599 -> return true // Server error: retry
            // Common transient 4xx statuses that should be retried
            408, 425 -> return true
            in 400..499 -> throw HttpStatusException(status.value, "Request failed with status: $status") // Caller error: do not retry
            else -> throw Exception("Request failed with status: $status")
        }
    }

    /**
     * Attempt 0, 1 and 2 give 1000, 2000 and 4000 ms.
     */
    override fun backoffDelay(attempt: Int): Long = 2.0.pow(attempt.toDouble()).toLong() * 1000

    /** Executes a request, running [beforeRetry] before every attempt, and retries transient failures. */
    suspend fun fetchWithRetry(
        url: String,
        configure: HttpRequestBuilder.() -> Unit = {},
        maxAttempts: Int = 3,
        beforeRetry: suspend () -> Unit = {},
        respectRateLimit: Boolean = true,
    ): HttpResponse {
        var lastError: Exception? = null
        for (attempt in 0 until maxAttempts) {
            try {
                // Runs before the first attempt as well, not only before retries.
                beforeRetry()
                val response = client.request {
                    url(url)
                    configure()
                }
                // The response is returned unread so the caller can consume the body.
                if (response.status.isSuccess()) return response
                val bodyText = runCatching { response.bodyAsText() }.getOrElse { "<failed to read body>" }
                config.warn(tag = "FetchWithRetry") {
                    "Non-success HTTP response (attempt=${attempt + 1}) url='$url' status='${response.status}' body='$bodyText'"
                }
                val shouldRetry = checkStatus(response.status, url, response.headers["Retry-After"])
                if (!shouldRetry) return response
                delay(backoffDelay(attempt))
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                val error = t.toException()
                if (error.isRetryable()) throw error
                if (error is RateLimitedException) {
                    lastError = error
                    if (respectRateLimit && attempt != maxAttempts - 1) {
                        delay(error.retryAfterMs)
                        continue
                    }
                    throw error
                }
                config.warn(tag = "FetchWithRetry") { "Request failed (attempt ${attempt + 1}): ${error.message}" }
                lastError = error
                if (attempt == maxAttempts - 1) throw error
                delay(backoffDelay(attempt))
            }
        }
        throw lastError ?: Exception("Request failed after $maxAttempts attempts")
    }

    /**
     * Same retry policy as the raw [fetchWithRetry], then decodes the body as [T]. [HttpResponse]
     * hands back the response unread; [Unit] ignores the body; a nullable [T] turns an empty body
     * into null.
     */
    suspend inline fun <reified T> fetchWithRetry(
        url: String,
        maxAttempts: Int = 3,
        respectRateLimit: Boolean = true,
        noinline configure: HttpRequestBuilder.() -> Unit = {},
    ): T {
        val response = fetchWithRetry(url, configure, maxAttempts, respectRateLimit = respectRateLimit)
        if (T::class == HttpResponse::class) return response as T
        if (T::class == Unit::class) return Unit as T
        val body = response.bodyAsText()
        if (body.isBlank() && null is T) return null as T
        return json.decodeFromString(serializer<T>(), body)
    }
}
