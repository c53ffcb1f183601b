/*
 * Sends the same signed JSON POST as a separate type. MatchCacheClient provides the HTTP client,
 * base URL and signer; the path, body text and signing bytes are fixed when it is built, and the
 * token is given on each call.
 */
package com.velnoro.p3.platform.matchcache

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

/**
 * Posts a pre-serialized JSON payload to the given path; the request is signed over the path and body bytes.
 */
internal class PayloadPostRetryRequest(
    private val client: MatchCacheClient,
    private val path: String,
    private val bytes: ByteArray,
    private val payload: String?,
) : suspend (String?) -> HttpResponse {
    override suspend fun invoke(authToken: String?): HttpResponse {
        val httpClient = client.httpClient
        val requestUrl = client.tangleConfig.url + path
        return httpClient.post {
            method = HttpMethod.Post
            url(requestUrl)
            contentType(ContentType.Application.Json)
            // A null token sends the request with no Authorization header.
            if (authToken != null) {
                header("Authorization", "Bearer $authToken")
            }
            // Signing runs before the body is attached and works from the bytes field, not from
            // the request body.
            client.tangleHub.sign(this, "POST", path, bytes)
            setBody(payload)
        }
    }
}
