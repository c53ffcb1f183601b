/*
 * Deletes a YouTube playlist by its id: runWithToken builds the playlists URL, sends a DELETE
 * request with a bearer token through the shared client's fetchWithRetry, and turns the outcome
 * into a Boolean. The HTTP method and header setup run inside the request-builder lambda.
 */
package com.velnoro.p3.platform.youtube.api

import io.ktor.client.statement.HttpResponse
import com.velnoro.network.rethrowFailure
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/** Builds and executes DELETE /playlists. */
internal class DeletePlaylistRequest(private val playlistId: String, private val api: YouTubeApi) {
    private fun addAuthHeader(
        accessToken: String,
        builder: HeadersBuilder,
    ) {
        builder.append("Authorization", "Bearer $accessToken")
    }

    private fun configureDeleteRequest(
        accessToken: String,
        builder: HttpRequestBuilder,
    ) {
        builder.method = HttpMethod.Delete
        builder.headers { addAuthHeader(accessToken, this) }
    }

    /**
     * Returns true only for a 2xx status. A non-2xx response gives false without logging, while an
     * exception that rethrowFailure does not throw is logged and also gives false.
     */
    suspend fun runWithToken(accessToken: String): Boolean {
        val url = "https://www.googleapis.com/youtube/v3/playlists?id=$playlistId"
        return try {
            val response =
                api.httpClient.fetchWithRetry<HttpResponse>(url) { configureDeleteRequest(accessToken, this) }
            response.status.isSuccess()
        } catch (e: Exception) {
            e.rethrowFailure()
            api.logger.error("YouTubeApi", "Error deleting playlist: ${e.message}", e)
            false
        }
    }
}
