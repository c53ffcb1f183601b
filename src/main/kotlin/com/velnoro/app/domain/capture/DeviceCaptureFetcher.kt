package com.velnoro.app.domain.capture

import com.velnoro.p3.api.capture.CaptureDeviceFetchRequest
import com.velnoro.p3.api.capture.CaptureDeviceFetchResult
import com.velnoro.p3.api.capture.ResponseFilter
import com.velnoro.p3.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.takeFrom
import io.ktor.http.content.TextContent
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Performs a single device-side fetch for a capture job.
 *
 * The URL is checked with [isSafeUrl] before anything is sent; a refused
 * or failed fetch comes back as an empty result with status 0.
 */
class DeviceCaptureFetcher(
    private val httpClient: HttpClient,
    private val logger: Logger,
) {
    // Redirects are followed by hand so that every target passes [isSafeUrl].
    private val redirectFreeClient: HttpClient = httpClient.config { followRedirects = false }

    /**
     * @param parse Optional parser for image/video bodies of media-kind
     *   requests; without it such responses yield an empty result.
     */
    suspend fun fetch(
        request: CaptureDeviceFetchRequest,
        parse: (suspend (ByteArray, String) -> String?)?,
    ): CaptureDeviceFetchResult {
        if (!isSafeUrl(request.url)) {
            logger.warn("CaptureDeviceFetcher") { refusalMessage(request) }
            return CaptureDeviceFetchResult(request, 0, "")
        }

        return try {
            val isPost = request.method.equals("POST", ignoreCase = true)
            var response = send(request, request.url, isPost)
            var redirects = 0
            // POST responses are never redirected; a 3xx without a Location header also ends the
            // loop and is treated as the final response.
            while (!isPost && response.status in REDIRECT_STATUSES) {
                val location = response.headers[HttpHeaders.Location] ?: break
                // Pre-increment: with MAX_REDIRECTS at 20, twenty hops are followed and the
                // twenty-first Location yields an empty result.
                if (++redirects > MAX_REDIRECTS) {
                    return CaptureDeviceFetchResult(request, 0, "")
                }
                val nextUrl = URLBuilder(response.request.url).takeFrom(location).buildString()
                if (!isSafeUrl(nextUrl)) {
                    logger.warn("CaptureDeviceFetcher") { refusalMessage(request) }
                    return CaptureDeviceFetchResult(request, 0, "")
                }
                response = send(request, nextUrl, isPost)
            }
            // Only report the final URL when redirects changed it.
            val requestedUrl = response.request.url.toString()
            val finalUrl = if (requestedUrl != request.url) requestedUrl else null
            if (request.kind == "media") {
                return handleResponse(request, response, finalUrl, parse)
            }
            val status = response.status.value
            val rawBody = response.bodyAsText()
            val filtered = ResponseFilter.extractMatches(rawBody, request.keep)
            CaptureDeviceFetchResult(request, status, filtered, finalUrl)
        } catch (e: CancellationException) {
            throw e
        } catch (error: Throwable) {
            val failureLog = { failureMessage(request, error) }
            logger.warn("CaptureDeviceFetcher") { failureLog() }
            // Any other failure becomes status 0 with an empty body.
            CaptureDeviceFetchResult(request, 0, "")
        }
    }

    private suspend fun send(
        request: CaptureDeviceFetchRequest,
        url: String,
        isPost: Boolean,
    ): HttpResponse = redirectFreeClient.request(url) {
        this.method = if (isPost) HttpMethod.Post else HttpMethod.Get
        // Browser-like defaults; the request's own headers below
        // replace any colliding name.
        headers.set(
            "User-Agent",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
        )
        headers.set("Accept", "*/*")
        headers.set("Accept-Language", "en-US,en;q=0.9")
        // Request headers overwrite the defaults set above. Excluded names are dropped, so
        // credentials, host, length and content type never come from the request.
        request.headers.forEach { (name, value) ->
            if (name.lowercase() !in EXCLUDED_HEADERS) {
                headers.set(name, value)
            }
        }
        val body = request.body
        if (body != null) {
            // Content-Type is excluded from forwarding but still picks the body's type. An absent
            // or unparsable value falls back to JSON.
            val contentType = request.headers.entries
                .firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }
                ?.value
                ?.let { runCatching { ContentType.parse(it) }.getOrNull() }
                ?: ContentType.Application.Json
            setBody(TextContent(body, contentType))
        }
    }

    /**
     * Handles a media-kind response: only image/video bodies within
     * [MAX_RESPONSE_BODY_BYTES] are passed to [parse], and only its
     * output is reported; anything else yields an empty result.
     */
    private suspend fun handleResponse(
        request: CaptureDeviceFetchRequest,
        response: HttpResponse,
        finalUrl: String?,
        parse: (suspend (ByteArray, String) -> String?)?,
    ): CaptureDeviceFetchResult {
        // A non-success status is reported as is, with an empty body, unlike the refusals below,
        // which report 0.
        if (!response.status.isSuccess()) {
            return CaptureDeviceFetchResult(request, response.status.value, "", finalUrl)
        }
        // Parameters are dropped and the value lowercased, so "Image/PNG; charset=x" becomes
        // "image/png".
        val contentType = response.contentType()?.withoutParameters()?.toString()?.lowercase()

        if (parse != null && contentType != null && (contentType.startsWith("image/") || contentType.startsWith("video/"))) {
            val declaredLength = response.contentLength()
            // The declared length is checked first so an oversized body is refused without reading
            // it.
            if (declaredLength != null && declaredLength > MAX_RESPONSE_BODY_BYTES) {
                return CaptureDeviceFetchResult(request, 0, "", finalUrl)
            }
            val bytes = response.readRawBytes()
            // Checked again after reading because the length header may be absent. An empty body
            // is also refused.
            if (bytes.isEmpty() || bytes.size > MAX_RESPONSE_BODY_BYTES) {
                return CaptureDeviceFetchResult(request, 0, "", finalUrl)
            }
            // A null from the parser counts as failure and reports status 0.
            val parsed = parse(bytes, contentType) ?: return CaptureDeviceFetchResult(request, 0, "", finalUrl)
            return CaptureDeviceFetchResult(request, response.status.value, parsed, finalUrl)
        }

        return CaptureDeviceFetchResult(request, 0, "", finalUrl)
    }

    private fun refusalMessage(request: CaptureDeviceFetchRequest): String =
        "Refusing device fetch of ${request.url}"

    private fun failureMessage(
        request: CaptureDeviceFetchRequest,
        error: Throwable,
    ): String = "Device fetch failed for ${request.url}: ${error.message}"

    companion object {
        // Upper bound for media bodies, declared or actually read.
        private const val MAX_RESPONSE_BODY_BYTES: Int = 28 * 1024 * 1024

        // Same bound as the client's default send count.
        private const val MAX_REDIRECTS: Int = 20

        /**
         * Only these five statuses are followed; 300 and 304 are returned as final responses.
         */
        private val REDIRECT_STATUSES = setOf(
            HttpStatusCode.MovedPermanently,
            HttpStatusCode.Found,
            HttpStatusCode.SeeOther,
            HttpStatusCode.TemporaryRedirect,
            HttpStatusCode.PermanentRedirect,
        )

        // Request headers that are never forwarded.
        private val EXCLUDED_HEADERS = setOf(
            "authorization",
            "cookie",
            "host",
            "content-length",
            "content-type",
            "proxy-authorization",
        )

        /** SSRF guard: accepts only HTTPS URLs on public-looking host names. */
        fun isSafeUrl(urlString: String): Boolean {
            val url = runCatching { Url(urlString) }.getOrNull() ?: return false
            if (url.protocol.name != "https") return false

            // The raw string must start with the scheme too, not just its parsed form.
            if (!urlString.startsWith("https://", ignoreCase = true)) return false

            val host = url.host.lowercase()
            if (host.isEmpty()) return false
            // Single-label hosts such as "localhost" are refused.
            if (!host.contains('.')) return false

            // No obvious internal hostnames.
            if (host.endsWith(".local") || host.endsWith(".localhost") || host.endsWith(".internal")) return false

            // Reject explicit IP literals outright (v4/v6). Hostnames
            // that resolve to private IPs at DNS time are not caught here.
            val isV4 = host.all { it.isDigit() || it == '.' }
            if (isV4) return false
            // IPv6 literals carry colons or brackets.
            if (host.contains(':') || host.contains('[')) return false

            return true
        }
    }
}
