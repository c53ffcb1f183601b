/*
 * Posts a CaptureSearchClaimRequest body as JSON to a path chosen by the caller on the owner's
 * session base URL, sends the token as a Bearer header, and returns the raw response without
 * checking its status.
 */
package com.velnoro.p3.platform.capture

import com.velnoro.p3.api.capture.CaptureSearchClaimRequest
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

private class SearchClaimRequest(
    private val owner: KtorCaptureApiClient,
    private val path: String,
    private val request: CaptureSearchClaimRequest?,
) {
    suspend fun runWith(token: String): HttpResponse {
        val client = owner.httpClient
        // The path is joined to the base URL as is, so it must bring its own leading slash.
        val url = owner.tangleSession.url + path
        return client.post(url) {
            header("Authorization", "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(request)
        }
    }
}
