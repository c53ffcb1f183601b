/*
 * Performs permalink GET requests through a shared Ktor HttpClient, logging every failure and
 * returning null instead of throwing. fetchBody returns the body of a successful response, with
 * params added as query parameters. resolveRedirect works out where a link points, first from a
 * Location header and otherwise from the URL the client finally requested. Each request sets its
 * own timeouts, shorter for redirects.
 */
package com.velnoro.platform.search.permalink

import com.velnoro.p3.logging.Logger2
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException

/**
 * HTTP GET helper for permalink lookups.
 *
 * It centralizes the low-level behavior the callers need:
 * - fetching a response body for a URL with query parameters,
 * - resolving the target of a short/shared link,
 * - applying the timeout budget for each operation,
 * - and logging failures while returning null instead of throwing.
 */
internal class PermalinkHttpClient(
    private val client: HttpClient,
    private val logger: Logger2,
) : HttpPermalinkSource {

    /**
     * Any non-2xx status or thrown error gives null, so callers can tell a 404 from a timeout only
     * through the log; an empty 2xx body comes back as an empty string.
     */
    override suspend fun fetchBody(url: String, params: Map<String, String>): String? {
        return try {
            val response = client.get(url) {
                applyTrackTimeouts()
                for ((key, value) in params) {
                    parameter(key, value)
                }
            }
            if (!response.status.isSuccess()) {
                logger.warn("MusicPermalinkHttp") { describeStatus(response, url) }
                null
            } else {
                response.bodyAsText()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            logger.warn("MusicPermalinkHttp") { describeFetchFailure(url, error) }
            null
        }
    }

    override suspend fun resolveRedirect(url: String): String? {
        return try {
            val response = client.get(url) {
                applyRedirectTimeouts()
            }
            // A non-blank Location header wins whatever the status, and relative values are
            // resolved against the input URL.
            val redirectTarget = response.headers["Location"]
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?.let { resolveRelativeUrl(base = url, location = it) }
            when {
                redirectTarget != null -> redirectTarget
                // Without a usable Location, a 2xx response yields the URL actually requested,
                // which differs from the input when the client followed redirects; if they match
                // the result is null, as it is for any other status.
                response.status.isSuccess() ->
                    response.request.url.toString().takeUnless { isSamePath(it, url) }
                else -> null
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            logger.warn("MusicPermalinkHttp") { describeRedirectFailure(url, error) }
            null
        }
    }

    private fun isSamePath(first: String, second: String): Boolean =
        first.trim().trimEnd('/') == second.trim().trimEnd('/')

    private fun resolveRelativeUrl(base: String, location: String): String {
        if (location.startsWith("http://", ignoreCase = true) ||
            location.startsWith("https://", ignoreCase = true)
        ) {
            return location
        }
        val parsed = ParsedUrl.parse(base) ?: return location
        return when {
            location.startsWith("//") -> "https:$location"
            location.startsWith("/") -> "https://${parsed.host}$location"
            else -> location
        }
    }

    private fun HttpRequestBuilder.applyTrackTimeouts() {
        timeout {
            requestTimeoutMillis = TRACK_REQUEST_TIMEOUT_MS
            connectTimeoutMillis = TRACK_CONNECT_TIMEOUT_MS
            socketTimeoutMillis = TRACK_SOCKET_TIMEOUT_MS
        }
    }

    private fun HttpRequestBuilder.applyRedirectTimeouts() {
        // Shorter request and socket timeouts than a normal track fetch.
        timeout {
            requestTimeoutMillis = REDIRECT_REQUEST_TIMEOUT_MS
            connectTimeoutMillis = TRACK_CONNECT_TIMEOUT_MS
            socketTimeoutMillis = REDIRECT_SOCKET_TIMEOUT_MS
        }
    }

    private fun describeStatus(response: HttpResponse, url: String): String =
        "GET ${response.status.value} $url"

    private fun describeFetchFailure(url: String, error: Throwable): String =
        "GET failed $url: ${error.message}"

    private fun describeRedirectFailure(url: String, error: Throwable): String =
        "Redirect resolve failed $url: ${error.message}"

    /**
     * In milliseconds: track fetches allow 8 s per request and socket read, redirect lookups 4 s,
     * and both use a 5 s connect limit.
     */
    private companion object {
        private const val TRACK_REQUEST_TIMEOUT_MS = 8_000L
        private const val TRACK_CONNECT_TIMEOUT_MS = 5_000L
        private const val TRACK_SOCKET_TIMEOUT_MS = 8_000L
        private const val REDIRECT_REQUEST_TIMEOUT_MS = 4_000L
        private const val REDIRECT_SOCKET_TIMEOUT_MS = 4_000L
    }
}
