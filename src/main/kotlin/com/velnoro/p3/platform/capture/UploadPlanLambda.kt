/*
 * Asks the upload-url endpoint for an upload plan for one media file, described by its SHA-256 hex
 * digest, MIME type and byte size. It is a suspend function from bearer token to response, so the
 * token is supplied only when the call runs.
 */
package com.velnoro.p3.platform.capture

import com.velnoro.p3.api.capture.CaptureMediaUploadPlanRequest
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** Requests an upload URL for a media file, authorized with the given bearer token. */
internal class UploadPlanLambda(
    private val outer: KtorCaptureApiClient,
    private val sha256Hex: String,
    private val mimeType: String,
    private val sizeBytes: Long,
) : suspend (String) -> HttpResponse {
    /**
     * Both the base URL and the token are read on each invoke, so repeated calls can use a
     * different token.
     */
    override suspend fun invoke(token: String): HttpResponse = outer.httpClient.post("${outer.tangleSession.url}/api/v1/capture/media/upload-url") {
        header("Authorization", "Bearer $token")
        contentType(ContentType.Application.Json)
        // The hex digest goes out in the sha256 field, and the size stays a Long.
        setBody(
            CaptureMediaUploadPlanRequest(
                sha256 = sha256Hex,
                mimeType = mimeType,
                sizeBytes = sizeBytes,
            ),
        )
    }
}
