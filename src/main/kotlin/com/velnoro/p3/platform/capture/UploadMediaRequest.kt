/*
 * Uploads raw media bytes to the fixed capture media endpoint on the owner's session base URL,
 * with the caller's content type and a Bearer token, and returns the raw response without checking
 * its status.
 */
package com.velnoro.p3.platform.capture

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

private class UploadMediaRequest(
    private val owner: KtorCaptureApiClient,
    private val contentType: String,
    private val bytes: ByteArray?,
) {
    suspend fun runWith(token: String): HttpResponse {
        val client = owner.httpClient
        val url = owner.tangleSession.url + "/api/v1/capture/media"
        // A content type that is not blank but is malformed makes ContentType.parse throw before
        // any request is sent.
        return client.post(url) {
            header("Authorization", "Bearer $token")
            // A blank content type falls back to a generic binary type.
            contentType(ContentType.parse(contentType.ifBlank { "application/octet-stream" }))
            setBody(bytes)
        }
    }
}
