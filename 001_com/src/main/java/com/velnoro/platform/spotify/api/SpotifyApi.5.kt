package com.velnoro.platform.spotify.api

import com.velnoro.djlibrary.domain.core.Repository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.network.RetryingHttpClient
import com.velnoro.music.platform.PlatformConfig
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.spotify.models.SpotifyTrackItem
import com.velnoro.p3.platform.spotify.models.SpotifyUser
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.time.Clock

/**
 * Spotify Web API client.
 */
open class SpotifyApi(
    private val httpClient: RetryingHttpClient,
    private val repository: Repository,
    private val json: Json,
    private val config: PlatformConfig,
    private val clock: Clock,
    override val sourceType: SourceType
) : SearchProvider {

    private var cachedUser: Pair<String, SpotifyUser>? = null

    private val tracksCache: MutableMap<String, CachedTracks> = mutableMapOf()

    private val cacheMutex = Mutex()

    /**
     * Add tracks to the user's Spotify library using the endpoint:
     *   PUT /me/library?uris=spotify:track:xxx,spotify:track:yyy
     * Batches calls in chunks of 40.
     */
    override suspend fun addTracksToLibrary(uris: List<String>) {
        // Callers pass bare track ids, because the code adds the spotify:track: prefix itself. All
        // batches share the one token given to this block.
        withFreshToken { token ->
            val spotifyUris = uris.map { "spotify:track:$it" }
            for (i in spotifyUris.indices step 40) {
                // The end is clamped to the list size. For example, 95 ids give batches of 40, 40
                // and 15. An empty list sends no request.
                val batch = spotifyUris.subList(i, minOf(i + 40, spotifyUris.size))
                // The ids are joined before encoding, so the commas become %2C and the whole batch
                // is sent as one uris query value.
                val encodedUris = batch.joinToString(",").encodeURLParameter()
                val fullUrl = "https://api.spotify.com/v1/me/library?uris=$encodedUris"

                val response = retryRequest {
                    httpClient.getClient().request(fullUrl) {
                        method = HttpMethod.Put
                        header("Authorization", "Bearer $token")
                    }
                }
                logger.debug { "addTracksToLibrary response status: ${response.status}" }
                if (!response.status.isSuccess()) {
                    // A failed batch throws and stops the loop. Batches sent before it stay
                    // applied and are not rolled back.
                    throw Exception("Failed to add library tracks: ${response.status}")
                }
            }
        }
    }

    /**
     * Remove tracks from the user's Spotify library using the endpoint:
     *   DELETE /me/library?uris=spotify:track:xxx,spotify:track:yyy
     * Batches calls in chunks of 40.
     */
    override suspend fun removeTracksFromLibrary(uris: List<String>) {
        withFreshToken { token ->
            val spotifyUris = uris.map { "spotify:track:$it" }
            for (i in spotifyUris.indices step 40) {
                val batch = spotifyUris.subList(i, minOf(i + 40, spotifyUris.size))
                val encodedUris = batch.joinToString(",").encodeURLParameter()
                val fullUrl = "https://api.spotify.com/v1/me/library?uris=$encodedUris"

                val response = retryRequest {
                    httpClient.getClient().request(fullUrl) {
                        method = HttpMethod.Delete
                        header("Authorization", "Bearer $token")
                    }
                }
                // As with adding, a failure here leaves earlier batches already removed.
                if (!response.status.isSuccess()) {
                    throw Exception("Failed to remove library tracks: ${response.status}")
                }
            }
        }
    }

    /**
     * Add tracks to a Spotify playlist, inserting them at [position] when it is given.
     * Batches calls in chunks of 100.
     */
    override suspend fun addTracksToPlaylist(
        playlistId: String,
        uris: List<String>,
        position: Int?
    ) {
        withFreshToken { token ->
            val url = "https://api.spotify.com/v1/playlists/$playlistId/items"

            // Batches here are 100 ids, not the 40 used for library calls. The ids go in the JSON
            // body instead of the URL.
            for (i in uris.indices step 100) {
                val batch = uris.subList(i, minOf(i + 100, uris.size))
                val body = buildJsonObject {
                    put("uris", JsonArray(batch.map { JsonPrimitive("spotify:track:$it") }))
                    // Offsetting by i keeps the batches in input order. With position 5 and 150
                    // ids, the first 100 go in at 5 and the next 50 at 105, right after them.
                    // Without a position, each batch is appended at the end.
                    if (position != null) put("position", position + i)
                }

                val response = retryRequest {
                    httpClient.getClient().request(url) {
                        method = HttpMethod.Post
                        header("Authorization", "Bearer $token")
                        contentType(ContentType.Application.Json)
                        setBody(Json.encodeToString(JsonObject.serializer(), body))
                    }
                }
                if (!response.status.isSuccess()) {
                    throw Exception("Failed to add tracks to playlist: ${response.status}")
                }
            }
        }
    }

    // --- Internal types ---

    private class CachedTracks(
        val items: List<SpotifyTrackItem>,
        val total: Int?,
        val hasMore: Boolean,
        val readAtMs: Long
    )

    private class TrackPage(
        val items: List<SpotifyTrackItem>,
        val listedCount: Int,
        val next: String?,
        val total: Int?
    )
}
