package com.velnoro.p3.platform.capture

import com.velnoro.p3.api.capture.CaptureSubmitRequest
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

/**
 * Posts the request to the session's capture endpoint, authenticated by the Bearer token; the
 * response is returned without any status check.
 */
internal suspend fun submitToken(
    client: KtorCaptureApiClient,
    request: CaptureSubmitRequest,
    token: String,
): HttpResponse = client.httpClient.post("${client.tangleSession.url}/api/v1/capture") {
    header(HttpHeaders.Authorization, "Bearer $token")
    contentType(ContentType.Application.Json)
    setBody(request)
}
