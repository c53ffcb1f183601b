/*
 * Unfollows a Spotify playlist by sending an authenticated DELETE whose JSON body lists the
 * playlist URI. The single fetch is wrapped in the API's rate-limit retry, and any non-success
 * status throws.
 */
package com.velnoro.platform.spotify.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Removes a playlist from the user's library by sending its URI in a DELETE body.
internal class UnfollowPlaylist(private val playlistId: String, private val api: SpotifyApi) {
    suspend fun runUnfollow(token: String) {
        val url = "https://api.spotify.com/v1/me/library"
        // Builds a body such as {"uris":["spotify:playlist:abc"]} for playlistId abc.
        val body = JsonObject(
            mapOf(
                "uris" to JsonArray(listOf(JsonPrimitive("spotify:playlist:$playlistId")))
            )
        )
        // With maxAttempts = 1, the fetch makes one attempt, so any repeat comes from the
        // surrounding retryWhenRateLimited wrapper.
        val response = api.retryWhenRateLimited {
            api.httpClient.fetchWithRetry(url, { configureDeleteRequest(token, body, this) }, maxAttempts = 1)
        }
        if (!response.status.isSuccess()) {
            throw Exception("Failed to unfollow playlist: ${response.status}")
        }
    }

    /**
     * Applied as the request-builder lambda. It sets the Bearer header and encodes the body to a
     * JSON string before it is sent.
     */
    private fun configureDeleteRequest(token: String, body: JsonObject, builder: HttpRequestBuilder) {
        builder.method = HttpMethod.Delete
        builder.header("Authorization", "Bearer $token")
        builder.contentType(ContentType.Application.Json)
        builder.setBody(Json.encodeToString(JsonObject.serializer(), body))
    }

}
