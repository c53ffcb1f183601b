/*
 * Sends one authenticated POST to TIDAL that adds every id in the list to the current user's track
 * collection. It throws an exception when the returned status is not a success.
 */
package com.velnoro.p3.platform.tidal.api

import io.ktor.client.statement.HttpResponse
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Adds the given track ids to the user's TIDAL track collection. Throws on a non-success response. */
class AddTracksToFavoritesLambda(private val tidalApi: TidalApi, private val trackIds: List<String>) {
    suspend operator fun invoke(accessToken: String) {
        val url = "https://openapi.tidal.com/v2/userCollectionTracks/me/relationships/items"
        // Each id becomes an object of type "tracks", so ["a","b"] yields
        // {"data":[{"type":"tracks","id":"a"},{"type":"tracks","id":"b"}]}, and an empty list
        // sends an empty data array.
        val body = JsonObject(mapOf("data" to JsonArray(
                trackIds.map { id -> JsonObject(mapOf("type" to JsonPrimitive("tracks"), "id" to JsonPrimitive(id))) }
            )))

        val response = tidalApi.httpClient.fetchWithRetry<HttpResponse>(url) {
            method = HttpMethod.Post
            tidalApi.addAuthHeader(accessToken, this)
            setBody(tidalApi.json.encodeToString(JsonObject.serializer(), body))
        }
        // The response body is never read; only the status decides whether the call failed.
        if (!response.status.isSuccess()) {
            throw Exception("Failed to add tracks to favorites: ${response.status}")
        }
    }
}
