/*
 * Removes the given items from one playlist in a single DELETE request to the TIDAL open API,
 * authenticated with the caller's access token. Each item is named by its type, track ID and
 * playlist item ID, and a non-success response status is thrown as an exception.
 */
package com.velnoro.p3.platform.tidal.api

import io.ktor.client.statement.HttpResponse
import com.velnoro.p3.platform.tidal.models.TidalPlaylistItem
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class RemovePlaylistItems(private val api: TidalApi, private val items: List<TidalPlaylistItem>, private val playlistId: String) {
    suspend fun start(accessToken: String) {
		// An empty list returns here, so no network request is made.
		if (items.isEmpty()) return
		
		val apiUrl = "https://openapi.tidal.com/v2/playlists/$playlistId/relationships/items"
		val response = api.httpClient.fetchWithRetry<HttpResponse>(apiUrl) {
			method = HttpMethod.Delete
			api.addAuthHeader(accessToken, this)
			// Each item becomes {"type":item.type,"id":item.trackId,"meta":{"itemId":item.itemId}}
			// inside the data array.
			val body = JsonObject(
				mapOf(
					"data" to JsonArray(
						items.map { item ->
							JsonObject(
								mapOf(
									"type" to JsonPrimitive(item.type),
									"id" to JsonPrimitive(item.trackId),
									"meta" to JsonObject(mapOf("itemId" to JsonPrimitive(item.itemId))),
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
			throw Exception("Failed to remove playlist items: ${response.status}")
		}
	}

}
