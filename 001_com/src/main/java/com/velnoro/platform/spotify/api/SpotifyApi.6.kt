package com.velnoro.platform.spotify.api

import com.velnoro.djlibrary.domain.core.SpotifyTokenManager
import com.velnoro.network.RetryingHttpClient
import com.velnoro.music.platform.RateLimiter2
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.spotify.models.SpotifyTrackItem
import com.velnoro.p3.platform.spotify.models.SpotifyUser
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.time.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Part of the SpotifyApi class: removing items from a playlist, either by position
// or by track id in batches of up to 100 entries.
// Members used here, declared in other parts:
// private suspend fun <T> withFreshToken(block: suspend (String) -> T): T
// private suspend fun <T> retryWhenRateLimited(attempt: Int = 0, block: suspend () -> T): T
open class SpotifyApi(
    private val httpClient: RetryingHttpClient,
    private val tokenManager: SpotifyTokenManager,
    private val json: Json,
    private val config: RateLimiter2,
    private val clock: Clock,
) : SearchProvider {

    companion object {
        private const val BASE_URL = "https://api.spotify.com/v1"
        /**
         * This is the per-request entry limit used for the by-id removals.
         */
        private const val MAX_BATCH_SIZE = 100
    }

    private var cachedUser: Pair<String, SpotifyUser>? = null

    private val trackCache = mutableMapOf<String, TrackCacheEntry>()

    private data class TrackCacheEntry(
        val items: List<SpotifyTrackItem>,
        val total: Int?,
        val hasMore: Boolean,
        val readAtMs: Long,
    )

    private data class PageChunk(
        val items: List<SpotifyTrackItem>,
        val listedCount: Int,
        val next: String?,
        val total: Int?,
    )

    open suspend fun removeTracksByPosition(playlistId: String, positions: List<Int>, snapshotId: String) {
        withFreshToken { token ->
            if (positions.isEmpty()) return@withFreshToken

            val url = "$BASE_URL/playlists/$playlistId/items"

            // All positions go in one request with no batching, tied to the given snapshot id.
            val body = buildJsonObject {
                put("snapshot_id", snapshotId)
                put("positions", JsonArray(positions.map { JsonPrimitive(it) }))
            }

            // Only the request is retried. A non-success status that is left after the retries is
            // turned into an exception below.
            val response = retryWhenRateLimited {
                httpClient.delete(url) {
                    configureDelete(token, body)
                }
            }

            if (!response.status.isSuccess()) {
                throw Exception("Failed to remove playlist items by position: ${response.status}")
            }
        }
    }

    open suspend fun removeTracksByUri(playlistId: String, uris: List<String>) {
        // One token is fetched before the loop, and every batch uses it.
        withFreshToken { token ->
            if (uris.isEmpty()) return@withFreshToken

            val url = "$BASE_URL/playlists/$playlistId/items"

            // 250 ids become three requests of 100, 100 and 50. A failed batch throws, and the
            // batches already sent stay removed.
            val batches = uris.chunked(MAX_BATCH_SIZE)
            for (batch in batches) {
                val body = buildJsonObject {
                    // Callers pass bare track ids, because each one gets the "spotify:track:"
                    // prefix here.
                    put("items", JsonArray(batch.map { uri ->
                        JsonObject(mapOf("uri" to JsonPrimitive("spotify:track:$uri")))
                    }))
                }

                val response = retryWhenRateLimited {
                    httpClient.delete(url) {
                        configureDelete(token, body)
                    }
                }

                if (!response.status.isSuccess()) {
                    throw Exception("Failed to remove tracks from playlist: ${response.status}")
                }
            }
        }
    }

    /**
     * Shared by both removal calls. The body is sent as JSON text, with a JSON content type set on
     * the request.
     */
    private fun HttpRequestBuilder.configureDelete(token: String, body: JsonObject) {
        method = HttpMethod.Delete
        header("Authorization", "Bearer $token")
        contentType(ContentType.Application.Json)
        setBody(Json.encodeToString(JsonObject.serializer(), body))
    }
}
