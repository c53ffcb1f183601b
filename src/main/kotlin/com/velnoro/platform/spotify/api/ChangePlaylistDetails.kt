/*
 * Sends a PUT request that changes a playlist's name, description, public and collaborative flags,
 * with a JSON body built from whichever of those were given. runSuspend hands a
 * HttpResponseFetchSecond's runSuspend to api.retryWhenRateLimited, then throws if the final
 * status is not a success.
 */
package com.velnoro.platform.spotify.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Only the details that are not null are sent to the playlist endpoint.
internal class ChangePlaylistDetails(
    private val api: SpotifyApi,
    private val playlistId: String,
    private val name: String?,
    private val description: String?,
    private val isPublic: Boolean?,
    private val isCollaborative: Boolean?,
) {
    internal suspend fun runSuspend(token: String) {
        // If every detail is null, the body is the empty object {} and the request is still sent.
        val body = buildJsonObject {
            name?.let { put("name", it) }
            description?.let { put("description", it) }
            // The Kotlin name isPublic maps to the JSON key "public", so false sends "public":
            // false.
            isPublic?.let { put("public", it) }
            isCollaborative?.let { put("collaborative", it) }
        }
        val url = "https://api.spotify.com/v1/playlists/$playlistId"
        // The token and body are captured here, so every run of this lambda uses the same values.
        val configure: HttpRequestBuilder.() -> Unit = {
            method = HttpMethod.Put
            header("Authorization", "Bearer $token")
            contentType(io.ktor.http.ContentType.Application.Json)
            setBody(Json.encodeToString(JsonObject.serializer(), body))
        }
        // The function reference lets retryWhenRateLimited decide when, and how many times, the request
        // runs.
        val response = api.retryWhenRateLimited<HttpResponse>(block = HttpResponseFetchSecond(api, url, configure)::runSuspend)
        // isSuccess covers statuses 200 to 299; the response body is never read.
        if (!response.status.isSuccess()) {
            throw Exception("Failed to change playlist details: ${response.status}")
        }
    }
}
