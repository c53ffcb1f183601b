package com.velnoro.network

import com.velnoro.p3.logging.Logger2
import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

/**
 * The parts of [RetryingHttpClient] that hand-written retry loops use: the raw client, its
 * logger and JSON, the status policy and the backoff.
 */
interface ApiClient {
    val httpClient: HttpClient
    val logger: Logger2
    val json: Json

    /** True when [status] should be retried; throws the typed exception for statuses that fail. */
    fun shouldRetry(status: HttpStatusCode, url: String, retryAfterHeader: String?): Boolean

    fun backoffDelay(attempt: Int): Long

    fun retryDelay(attempt: Int): Long = backoffDelay(attempt)

    /** Warning text for a non-2xx answer on [attempt] (zero-based). */
    class NonSuccessLogAction(
        private val attempt: Int,
        private val url: String,
        private val response: HttpResponse,
        private val body: String,
    ) : () -> String {
        override fun invoke(): String =
            "Non-success HTTP response (attempt=${attempt + 1}) url='$url' status='${response.status}' body='$body'"
    }

    /** Warning text for a failed [attempt] (zero-based). */
    class FailureLogAction(
        private val attempt: Int,
        private val error: Throwable,
    ) : () -> String {
        override fun invoke(): String = "Request failed (attempt ${attempt + 1}): ${error.message}"
    }
}
