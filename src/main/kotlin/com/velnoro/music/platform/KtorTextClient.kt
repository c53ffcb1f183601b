/*
 * Fetches text over HTTP by GET or by JSON POST and returns the response body as a string. Both
 * calls hand a request lambda to executeRequest, which runs it inside requestRunner's execute,
 * reads the body, and throws the exception built by fromStatus for any non-success status.
 */
package com.velnoro.music.platform

import com.velnoro.network.BrowserHeaders
import com.velnoro.network.RetryPolicy
import com.velnoro.network.fromStatus
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Every request sends BrowserHeaders and runs through requestRunner. A non-2xx status becomes the
 * exception built by fromStatus.
 */
class KtorTextClient(
    private val client: HttpClient,
    private val requestRunner: RetryPolicy,
) : TextFetcher {

    /**
     * key is used directly as the request URL.
     */
    override suspend fun fetch(key: String): String = executeRequest {
        client.get(key) { applyDefaultHeaders() }
    }

    /**
     * body is sent unchanged, labelled as JSON.
     */
    override suspend fun fetchWithKey(key: String, body: String): String = executeRequest {
        client.post(key) {
            applyDefaultHeaders()
            contentType(ContentType.Application.Json)
            setBody(body)
        }
    }

    private suspend fun executeRequest(block: suspend () -> HttpResponse): String {
        // The request, the body read and the status check all run inside execute, so a status
        // failure is thrown where the policy sees it.
        return requestRunner.execute("KtorBandcampHttpClient") {
            val response = block()
            // The body is read before the status check so an error can carry a snippet of it.
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                // For example, a 429 passes its Retry-After header value, or null when that header
                // is absent.
                throw fromStatus(
                    url = response.request.url.toString(),
                    statusCode = response.status.value,
                    retryAfter = response.headers["Retry-After"],
                    onBody = { body },
                )
            }
            body
        }
    }

    private fun HttpRequestBuilder.applyDefaultHeaders() {
        BrowserHeaders.headers.forEach { (name, value) -> header(name, value) }
    }

    private companion object
}
