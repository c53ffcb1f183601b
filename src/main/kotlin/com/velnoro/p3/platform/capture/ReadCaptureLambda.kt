/*
 * Sends an authenticated POST to the capture read endpoint, wrapped as a suspend function from
 * bearer token to response so the caller supplies the token at call time. The body pairs the
 * device id with whatever list the shared reference currently holds.
 */
package com.velnoro.p3.platform.capture

import com.velnoro.p3.api.capture.CaptureDeviceFetchResult
import com.velnoro.p3.api.capture.CaptureDeviceReadRequest
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.jvm.internal.Ref

/** Posts a capture read request for the device, authorized with the given bearer token. */
internal class ReadCaptureLambda(
    private val outer: KtorCaptureApiClient,
    private val deviceId: String,
    private val results: Ref.ObjectRef<List<CaptureDeviceFetchResult>>,
) : suspend (String) -> HttpResponse {
    override suspend fun invoke(token: String): HttpResponse = outer.httpClient.post("${outer.tangleSession.url}/api/v1/capture/read") {
        header("Authorization", "Bearer $token")
        contentType(ContentType.Application.Json)
        // The device id goes out in the postId field. results.element is read on each invoke, not
        // at construction, so a list placed in the shared Ref between calls is what gets sent.
        setBody(CaptureDeviceReadRequest(postId = deviceId, fetched = results.element))
    }
}
