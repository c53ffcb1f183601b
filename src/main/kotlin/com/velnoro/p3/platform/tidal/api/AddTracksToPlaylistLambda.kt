/*
 * Posts a batch of track ids to one TIDAL playlist and returns the items TIDAL reported as
 * skipped. The request carries the same data array of track objects plus an idempotency key. A 409
 * from the HTTP layer becomes PlaylistConflictException, and any other non-success status raises
 * an exception. The body text then goes to the TidalApi parser, and any skips are logged before
 * they are returned.
 */
package com.velnoro.p3.platform.tidal.api

import io.ktor.client.statement.HttpResponse
import com.velnoro.network.HttpStatusException
import com.velnoro.platform.spotify.api.AuthApiUtils
import com.velnoro.p3.platform.tidal.models.TidalSkippedItem
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Adds tracks to a TIDAL playlist and returns the items TIDAL reported as skipped. */
class AddTracksToPlaylistLambda(
    private val playlistId: String,
    private val tidalApi: TidalApi,
    private val trackIds: List<String>,
) {
    suspend operator fun invoke(accessToken: String): List<TidalSkippedItem> {
        val url = "https://openapi.tidal.com/v2/playlists/$playlistId/relationships/items"
        val body =
            JsonObject(
                mapOf(
                    "data" to JsonArray(trackIds.map { id ->
                        JsonObject(
                            mapOf(
                                "type" to JsonPrimitive("tracks"),
                                "id" to JsonPrimitive(id)
                            )
                        )
                    })
                )
            )
        // The key is created once per invoke and captured by the builder block, so every request
        // that block configures carries the same key.
        val idempotencyKey = AuthApiUtils.newUuid()

        // A 409 Conflict is translated into a typed exception for the caller.
        val response =
            try {
                tidalApi.httpClient.fetchWithRetry<HttpResponse>(url) {
                    method = HttpMethod.Post
                    tidalApi.addAuthHeader(accessToken, this)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(tidalApi.json.encodeToString(JsonObject.serializer(), body))
                }
            } catch (e: HttpStatusException) {
                // Only Conflict is rewrapped with the playlist id; any other HttpStatusException,
                // such as a 500, is rethrown unchanged.
                if (e.statusCode == HttpStatusCode.Conflict.value) {
                    throw PlaylistConflictException(playlistId, e)
                }
                throw e
            }

        // A non-2xx response that comes back normally instead of as an HttpStatusException still
        // fails here with a generic Exception.
        if (!response.status.isSuccess()) {
            throw Exception("Failed to add tracks to playlist: ${response.status}")
        }

        // Parse the response body for skipped items; an unreadable body counts as empty.
        val rawBody = runCatching { response.bodyAsText() }.getOrDefault("")
        // A failed body read passes an empty string here, so the parser decides what an empty body
        // yields.
        val skipped = tidalApi.parseSkippedItems(rawBody)

        // The log line appears only when something was skipped and reports counts such as "2 of 5"
        // plus the items themselves.
        if (skipped.isNotEmpty()) {
            tidalApi.logger.info(TAG) {
                "TIDAL skipped ${skipped.size} of ${trackIds.size} track(s) added to " +
                    "$playlistId: $skipped"
            }
        }
        return skipped
    }

    companion object {
        /**
         * This tag is passed to the TidalApi logger, so these messages are labelled with that
         * logger's name.
         */
        private const val TAG = "TidalApi"
    }
}
