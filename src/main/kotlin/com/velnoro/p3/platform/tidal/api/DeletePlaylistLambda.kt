/*
 * Deletes one TIDAL playlist by id with an authenticated DELETE request. It throws when the
 * response status is not a success.
 */
package com.velnoro.p3.platform.tidal.api

import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class DeletePlaylistLambda(
    private val playlistId: String,
    private val tidalApi: TidalApi,
) {
    suspend operator fun invoke(accessToken: String) {
        val url = "https://openapi.tidal.com/v2/playlists/$playlistId"
        val response =
            tidalApi.httpClient.fetchWithRetry<HttpResponse>(url) {
                method = HttpMethod.Delete
                tidalApi.addAuthHeader(accessToken, this)
            }
        // Any non-2xx status, including a 404 for a playlist that no longer exists, raises a
        // generic Exception.
        if (!response.status.isSuccess()) {
            throw Exception("Failed to delete playlist: ${response.status}")
        }
    }
}
