package com.velnoro.p3.platform.capture

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse

/** Asks the server to retry a capture, authorized with the given bearer token. */
internal class RetryCaptureLambda(
    private val outer: KtorCaptureApiClient,
    private val captureId: String,
) : suspend (String) -> HttpResponse {
    /**
     * captureId is placed into the path as given, so it must not contain '/' or '?'.
     */
    override suspend fun invoke(token: String): HttpResponse = outer.httpClient.post("${outer.tangleSession.url}/api/v1/capture/$captureId/retry") {
        // No body is sent, so no Content-Type is set.
        header("Authorization", "Bearer $token")
    }
}
