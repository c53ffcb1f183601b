/*
 * Deletes one capture by id using the owner's shared HTTP client and session base URL, and returns
 * the raw response without checking its status.
 */
package com.velnoro.p3.platform.capture

import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse

private class DeleteCaptureRequest(
    private val owner: KtorCaptureApiClient,
    private val captureId: String,
) {
    suspend fun runWith(token: String): HttpResponse {
        val client = owner.httpClient
        val url = owner.tangleSession.url + "/api/v1/capture/" + captureId
        return client.delete(url) {
            header("Authorization", "Bearer $token")
        }
    }
}
