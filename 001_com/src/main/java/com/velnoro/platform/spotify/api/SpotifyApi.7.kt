package com.velnoro.platform.spotify.api

import com.velnoro.djlibrary.domain.core.Repository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger
import com.velnoro.network.NotFoundException
import com.velnoro.network.RateLimitedException
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.UnauthorizedException
import com.velnoro.network.causeChain
import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.RateLimiter
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.spotify.models.SpotifyPlaylist
import com.velnoro.p3.platform.spotify.models.SpotifyTrackItem
import com.velnoro.p3.platform.spotify.models.SpotifyUser
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

@OptIn(kotlin.time.ExperimentalTime::class)
open class SpotifyApi(
    private val httpClient: RetryingHttpClient,
    private val repository: Repository,
    private val json: Json,
    private val logger: Logger,
    private val rateLimiter: RateLimiter,
    private val clock: Clock,
) : SearchProvider {

    private val sourceType = SourceType.Spotify

    private var cachedUser: Pair<String, SpotifyUser>? = null

    private val pageCache: MutableMap<String, CacheEntry> = ConcurrentHashMap()

    private val mutex = Mutex()

    private class CacheEntry(
        val items: List<SpotifyTrackItem>,
        val total: Int?,
        val hasMore: Boolean,
        val readAtMs: Long
    )

    private class PageChunk(
        val items: List<SpotifyTrackItem>,
        val listedCount: Int,
        val next: String?,
        val total: Int?
    )

    // Create a new playlist for the current user
    suspend fun createPlaylist(
        name: String,
        description: String?,
        isPublic: Boolean,
        collaborative: Boolean
    ): SpotifyPlaylist {
        return withFreshToken { token ->
            val url = "https://api.spotify.com/v1/me/playlists"
            val body = buildJsonObject {
                put("name", name)
                // A null description is left out of the body rather than sent as JSON null.
                if (description != null) {
                    put("description", description)
                }
                put("public", isPublic)
                put("collaborative", collaborative)
            }
            val configure: HttpRequestBuilder.() -> Unit = {
                method = HttpMethod.Post
                header("Authorization", "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(Json.encodeToString(body))
            }
            try {
                retryRequest { httpClient.client.request(url, configure).body<SpotifyPlaylist>() }
            } catch (e: Exception) {
                // Failures that rethrowFailure doesn't rethrow are logged and rewrapped with the
                // playlist name.
                rethrowFailure(e)
                logger.error("SpotifyApi", "Error creating playlist '$name': ${e.message}", e)
                throw Exception("Failed to create playlist '$name': ${e.message}", e)
            }
        }
    }

    suspend fun unfollowPlaylist(playlistId: String) {
        withFreshToken(UnfollowPlaylist(playlistId, this))
    }

    suspend fun getPlaylistTracks(playlistId: String): List<SpotifyTrackItem> {
        return withFreshToken(PlaylistTracks(playlistId, this))
    }

    // Returns the ids of the given tracks that Spotify can't play for the current user.
    override suspend fun suggest(uris: Collection<String>): Set<String> =
        withFreshToken { token ->
            val authorize: HttpRequestBuilder.() -> Unit = { header("Authorization", "Bearer $token") }
            // LinkedHashSet keeps the result in the order the ids first appear.
            val unplayable = LinkedHashSet<String>()
            // distinct() ensures each id is requested once, however often it repeats in the input.
            for (id in uris.distinct()) {
                val url =
                    "https://api.spotify.com/v1/tracks/${id.encodeURLParameter()}?market=from_token"
                val trackBody = try {
                    retryRequest { httpClient.client.request(url, authorize).body<String>() }
                } catch (e: Exception) {
                    // Cancellation must propagate rather than be logged as a failed lookup.
                    if (e is CancellationException) throw e
                    // A 404 anywhere in the cause chain counts the track as unplayable without
                    // reading a body.
                    if (causeChain(e).any { it is NotFoundException }) {
                        unplayable += id
                        continue
                    }
                    // Auth and rate-limit failures propagate to the caller, ending the loop and
                    // dropping the ids gathered so far.
                    if (causeChain(e).any { it is UnauthorizedException || it is RateLimitedException }) throw e
                    // Any other failure leaves the id out of the result, so a track that couldn't
                    // be checked is reported as playable.
                    logger.warn("SpotifyApi") {
                        "Couldn't check whether Spotify plays $id: ${e.message}"
                    }
                    continue
                }
                if (isUnplayable(trackBody)) unplayable += id
            }
            unplayable
        }

    // True when the track JSON marks the track as not playable or restricted; false if it can't be parsed.
    fun isUnplayable(trackBody: String): Boolean {
        // A body that isn't a JSON object counts as playable.
        val root = runCatching { json.parseToJsonElement(trackBody).jsonObject }.getOrNull()
            ?: return false
        // Only an explicit false for is_playable, or any restrictions object, marks the track
        // unplayable; a missing or non-boolean is_playable doesn't.
        return (root["is_playable"] as? JsonPrimitive)?.booleanOrNull == false ||
            root["restrictions"] is JsonObject
    }

    open suspend fun reorderPlaylistItems(
        playlistId: String,
        rangeStart: Int,
        insertBefore: Int,
        rangeLength: Int,
        snapshotId: String?
    ) {
        reorderPlaylistItemsImpl(this, playlistId, rangeStart, insertBefore, rangeLength, snapshotId)
    }

}
