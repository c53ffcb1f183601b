/*
 * Deletes the given track IDs from the current user's favourite tracks in one DELETE request to
 * the TIDAL open API. The request is authenticated with the caller's access token, and a
 * non-success response status is thrown as an exception.
 */
package com.velnoro.p3.platform.tidal.api

import io.ktor.client.statement.HttpResponse
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class RemoveFavoriteTracks(private val api: TidalApi, private val trackIds: List<String>) {
    suspend fun start(accessToken: String) {
		val apiUrl = "https://openapi.tidal.com/v2/userCollectionTracks/me/relationships/items"

		val response = api.httpClient.fetchWithRetry<HttpResponse>(apiUrl) {
			method = HttpMethod.Delete
			api.addAuthHeader(accessToken, this)
			// The body takes the form {"data":[{"type":"tracks","id":trackId},...]}, and an empty
			// trackIds list still sends a request with an empty data array.
			val body = JsonObject(
				mapOf(
					"data" to JsonArray(
						trackIds.map { trackId ->
							JsonObject(
								mapOf(
									"type" to JsonPrimitive("tracks"),
									"id" to JsonPrimitive(trackId)
								)
							)
						}
					)
				)
			)
			setBody(
				api.json.encodeToString<JsonObject>(
					body
				)
			)
		}
		if (!response.status.isSuccess()) {
			throw Exception("Failed to remove tracks from favorites: ${response.status}")
		}
	}
}
