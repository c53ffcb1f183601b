/*
 * Sends an authenticated JSON POST of a match hints report to a path the caller picks, as a
 * suspend function from bearer token to response.
 */
package com.velnoro.p3.platform.capture

import com.velnoro.p3.api.capture.CaptureMatchHintsReportRequest
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** Posts a match hints report to the given path, authorized with the given bearer token. */
internal class ReportMatchHintsLambda(
    private val outer: KtorCaptureApiClient,
    private val path: String,
    private val request: CaptureMatchHintsReportRequest?,
) : suspend (String) -> HttpResponse {
    /**
     * The path is joined to the session URL with no separator, so it must carry its own leading
     * slash.
     */
    override suspend fun invoke(token: String): HttpResponse = outer.httpClient.post("${outer.tangleSession.url}$path") {
        header("Authorization", "Bearer $token")
        contentType(ContentType.Application.Json)
        // The request is nullable and is passed to setBody as it stands.
        setBody(request)
    }
}
