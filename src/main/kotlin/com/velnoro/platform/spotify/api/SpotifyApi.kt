/*
 * Wraps the Spotify Web API for this app. It reads the user, Liked Songs, playlists and albums,
 * changes the library and playlists, searches for tracks and checks whether tracks can be played.
 * Most request methods run inside withFreshToken, which refreshes the access token shortly before
 * it expires and re-runs the whole action once after an UnauthorizedException. Most requests are
 * also wrapped in retryWhenRateLimited, which sends each attempt through the shared RateLimiter2
 * and, on a rate-limit error, moves the limiter's start time forward. The instance keeps state
 * across calls: the cached user keyed by token, a page cache guarded by a mutex with a 30-second
 * freshness window, and a flag that stops search from sending market=from_token.
 */
package com.velnoro.platform.spotify.api

import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.music.platform.AuthState
import com.velnoro.music.platform.RateLimiter2
import com.velnoro.music.platform.SearchProvider
import com.velnoro.network.RateLimitedException
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.UnauthorizedException
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.spotify.models.SpotifyTrackItem
import com.velnoro.p3.platform.spotify.models.SpotifyUser
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import com.velnoro.platform.spotify.api.AuthApiUtils.nowMillis
import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.ReadCompleteness
import com.velnoro.p3.platform.spotify.models.SpotifyAlbum
import com.velnoro.p3.platform.spotify.models.SpotifyPagingObject
import com.velnoro.p3.platform.spotify.models.SpotifyPlaylist
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.delete
import io.ktor.client.request.put
import com.velnoro.music.platform.TrackSearchInput
import io.ktor.client.request.headers
import com.velnoro.network.isRetryable
import com.velnoro.network.toException
import com.velnoro.p3.platform.spotify.models.SpotifyAlbumsResponse
import io.ktor.client.request.prepareRequest
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import com.velnoro.network.RateLimitException
import com.velnoro.network.ApiClient.FailureLogAction
import com.velnoro.network.ApiClient.NonSuccessLogAction
import io.ktor.client.request.request
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import com.velnoro.network.NotFoundException
import com.velnoro.network.causeChain
import com.velnoro.music.platform.RateLimiter
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import com.velnoro.music.platform.IncompleteReadException
import com.velnoro.music.platform.ProviderSearchResponse
import com.velnoro.music.platform.SearchKind
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import com.velnoro.network.HttpStatusException
import com.velnoro.music.platform.SearchMatch
import com.velnoro.music.platform.SearchRequest
import com.velnoro.p3.platform.spotify.models.SpotifyApiAlbum
import com.velnoro.p3.platform.spotify.models.SpotifyApiTrack
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.EncodeDefault
import io.ktor.client.statement.HttpResponse
import kotlin.jvm.Volatile

/**
 * The default limiter is built with maxRequests = 20 and a 30-second window, and every
 * retryWhenRateLimited call shares it. The clock gives the cache ages and the rate-limit restart
 * times. Token expiry is checked against nowMillis() instead.
 */
open class SpotifyApi(
    internal val httpClient: RetryingHttpClient,
    private val authStore: SpotifyAuthManager,
    private val repository: SourceRepository,
    private val json: Json,
    internal val logger: Logger2 = Logger2.create(),
    private val config: RateLimiter2 = RateLimiter2(
        maxRequests = 20,
        window = 30.seconds,
    ),
    private val clock: Clock = Clock.System,
): SearchProvider {

    override val sourceType = SourceType.Spotify

    /// ----- Cache Entries
    private class CachedTracks(
        val items: List<SpotifyTrackItem>,
        val total: Int?,
        val hasMore: Boolean,
        val readAtMs: Long
    )

    /** One page of tracks, the number of items the page listed and its `next` link. */
    internal class PageChunk(
        val items: List<SpotifyTrackItem>,
        val listedCount: Int,
        val next: String?,
        val total: Int?
    )

    /**
     * Makes no network call. It reports true only when the auth state is Authenticated and the
     * repository holds at least one Spotify source whose status is Active.
     */
    override suspend fun isAvailable(): Boolean {
        if (authStore.state.value !is AuthState.Authenticated) return false
        val source = (repository.getByType(SourceType.Spotify)).find { it.status == SourceStatus.Active }
        return source != null
    }

    /**
     * Passes the current access token to action and returns its result. The action runs at most
     * twice: once with the pre-checked token, and once more after a refresh that follows an
     * UnauthorizedException. Any other exception, or a second UnauthorizedException, propagates to
     * the caller.
     */
    private suspend fun <T> withFreshToken(action: suspend (String) -> T): T {
        var currentState = authStore.state.value
        if (currentState !is AuthState.Authenticated) {
            throw IllegalStateException("User not authenticated")
        }
        // Refreshes when the token expires within 60 seconds. For example, a token with 45 s left
        // is refreshed first, and one with 90 s left is used as it is.
        val needsRefresh = currentState.expiresAt < nowMillis() + 60_000L
        if (needsRefresh) {
            val refreshToken = currentState.refreshToken
            // Without a refresh token, a nearly expired token is still used, and a later 401 is
            // rethrown, because the catch below also needs a refresh token.
            if (refreshToken != null) {
                authStore.refreshToken(refreshToken)
                // The state is only re-read when a refresh actually ran
                currentState = authStore.state.value
                if (currentState !is AuthState.Authenticated) {
                    throw UnauthorizedException("Authentication lost after token refresh")
                }
            }
        }
        // If the action fails part way through, it is re-run from the start. Paging loops restart
        // at their first page, and batched writes send their earlier batches again.
        return try {
            action(currentState.accessToken)
        } catch (e: UnauthorizedException) {
            val stateAfterFail = authStore.state.value
            // The original exception is rethrown if the refresh left the user signed out or there
            // is no refresh token to use.
            if (stateAfterFail !is AuthState.Authenticated) throw e
            val refreshToken = stateAfterFail.refreshToken ?: throw e
            authStore.refreshToken(refreshToken)
            val finalState = authStore.state.value
            if (finalState is AuthState.Authenticated) {
                action(finalState.accessToken)
            } else {
                throw e
            }
        }
    }

    /**
     * Each attempt runs block through config.withRateLimit. Only RateLimitedException is caught
     * and retried; any other exception leaves immediately. With the default of 10 attempts, the
     * tenth consecutive rate-limit error is rethrown.
     */
    internal suspend fun <T> retryWhenRateLimited(
        maxAttempts: Int = 10,
        block: suspend () -> T
    ): T {
        var lastError: RateLimitedException? = null
        repeat(maxAttempts) {
            try {
                // The return inside repeat leaves retryWhenRateLimited itself with the first
                // successful result.
                return config.withRateLimit{ block() }
            } catch (e: RateLimitedException) {
                lastError = e
                // The next attempt's start time is now plus the server's retryAfterMs. For
                // example, now 1_000_000 ms with retryAfterMs 2_000 gives 1_002_000, which is
                // handed to the limiter.
                val startAt = clock.now().toEpochMilliseconds() + e.retryAfterMs
                config.updateLatestTimestamp(startAt)
            }
        }
        // lastError can be null only when maxAttempts is zero or negative, so no attempt ran and
        // the generic exception is thrown.
        throw lastError
            ?: Exception("Rate limited after $maxAttempts attempts")
    }

    /// ---- User
    private var cachedUser: Pair<String, SpotifyUser>? = null
    private val trackCache = mutableMapOf<String, CachedTracks>()
    private val cacheMutex = Mutex()
    @Volatile
    private var isLoading: Boolean = false

    /**
     * The cache key is the refresh token when there is one, otherwise the access token. It is null
     * when not authenticated, so a different sign-in never matches a user cached for an earlier
     * token.
     */
    private fun currentUserKey(): String? {
        val auth = authStore.state.value as? AuthState.Authenticated ?: return null
        return auth.refreshToken ?: auth.accessToken
    }

    /**
     * Returns the cached user without a request when its key equals the current key. When signed
     * out, the key is null and never equals a stored key, so the call goes on to getCurrentUser,
     * which then throws IllegalStateException from withFreshToken.
     */
    private suspend fun getCurrentUser2(): SpotifyUser {
        val cached = cachedUser
        val userKey = currentUserKey()
        if (cached != null && cached.first == userKey) {
            return cached.second
        }
        return getCurrentUser()
    }

    /**
     * PAGE_LIMIT is the page size for the Liked Songs and playlist listings. MAX_BATCH_SIZE is the
     * chunk size for removeTracksByUri.
     */
    companion object {
        private const val BASE_URL = "https://api.spotify.com/v1"
        private const val PAGE_LIMIT = 50

        private const val MAX_BATCH_SIZE = 100
    }

    /**
     * Memoizes a playlist page briefly so it can be reused while it is still fresh.
     */
    internal class CacheEntry(
        val items: List<SpotifyTrackItem>,
        val total: Int?,
        val hasMore: Boolean,
        val readAtMs: Long,
    )

    /**
     * Requests GET /me with the token from withFreshToken and caches the result under the key
     * current after any refresh.
     */
    suspend fun getCurrentUser(): SpotifyUser {
        return withFreshToken { token ->
            val url = "$BASE_URL/me"
            try {
                val configure: HttpRequestBuilder.() -> Unit = {
                    headers { append("Authorization", "Bearer $token") }
                }
                // Pacing goes through this class's limiter via retryWhenRateLimited, and
                // fetchWithRetry is called with respectRateLimit = false.
                val user = retryWhenRateLimited { httpClient.fetchWithRetry(url, configure, respectRateLimit = false).body<SpotifyUser>() }
                // Remember the user together with the token it was read for.
                cachedUser = currentUserKey()?.let { it to user }
                user
            } catch (e: Exception) {
                // rethrowFailure gets the first look at the exception. Whatever it lets through is
                // logged and wrapped with the failure message.
                e.rethrowFailure()
                logger.errorWithThrowable("SpotifyApi", "Error getting current user: ${e.message}", e)
                throw Exception("Failed to get current user: ${e.message}", e)
            }
        }
    }

    /**
     * Reads every page of the caller's Liked Songs, following `next` until it is empty.
     */
    suspend fun getLibraryTracks(): List<SpotifyTrackItem> =
        withFreshToken { token ->
            try {
                // Pages are read in order and appended, so the list keeps Spotify's order of Liked
                // Songs.
                val tracks = mutableListOf<SpotifyTrackItem>()
                var nextUrl = "$BASE_URL/me/tracks?limit=$PAGE_LIMIT"
                var total: Int? = null

                // The loop ends when a page has no next link, because null is turned into an empty
                // string.
                while (nextUrl.isNotEmpty()) {
                    // Every page uses the token captured at the start. A 401 on a later page makes
                    // withFreshToken restart the read from the first page.
                    val configure: HttpRequestBuilder.() -> Unit = {
                        headers { append("Authorization", "Bearer $token") }
                    }
                    val page = retryWhenRateLimited {
                        httpClient.fetchWithRetry(nextUrl, configure, respectRateLimit = false).body<SpotifyPagingObject<SpotifyTrackItem>>()
                    }
                    tracks.addAll(page.items)
                    // Keeps the last non-null total, so a page without a total does not erase the
                    // count already reported.
                    total = page.total ?: total
                    nextUrl = page.next ?: ""
                }
                // The collected count and the last total go to ReadCompleteness.checkFullyRead
                // before returning. For example, pages of 50, 50 and 20 give 120 tracks against a
                // total of 120.
                ReadCompleteness.checkFullyRead("Spotify Liked Songs", tracks.size, total)
                tracks
            } catch (e: Exception) {
                e.rethrowFailure()
                logger.errorWithThrowable("SpotifyApi", "Error getting library tracks: ${e.message}", e)
                throw Exception("Failed to get library tracks: ${e.message}", e)
            }
        }

    /**
     * Returns the playlists in the caller's library that the current user owns,
     * reading every page at [PAGE_LIMIT] items per page.
     */
    suspend fun getUserPlaylists(): List<SpotifyPlaylist> {
        // Only a playlist whose owner id equals the current user's id is kept, so playlists the
        // user merely follows are dropped.
        return withFreshToken { token ->
            try {
                val playlists = mutableListOf<SpotifyPlaylist>()
                var nextUrl = "$BASE_URL/me/playlists?limit=$PAGE_LIMIT"
                // This calls getCurrentUser, not the cached getCurrentUser2, so each listing makes
                // one extra GET /me and refreshes cachedUser.
                val user = getCurrentUser()

                while (nextUrl.isNotEmpty()) {
                    val configure: HttpRequestBuilder.() -> Unit = {
                        headers { append("Authorization", "Bearer $token") }
                    }
                    // A page failure is wrapped once here with its URL and again by the outer
                    // catch. The message then reads "Failed to get user playlists: Failed to fetch
                    // playlist for url …".
                    try {
                        val response = retryWhenRateLimited {
                            httpClient.fetchWithRetry(nextUrl, configure, respectRateLimit = false).body<SpotifyPagingObject<SpotifyPlaylist>>()
                        }
                        // For example, a page of 50 playlists of which 12 are owned by the user
                        // adds 12.
                        val userPlaylists = response.items.filter { it.owner.id == user.id }
                        playlists.addAll(userPlaylists)
                        nextUrl = response.next ?: ""
                    } catch (e: Exception) {
                        e.rethrowFailure()
                        logger.errorWithThrowable(
                            "SpotifyApi",
                            "Error fetching user playlist for url $nextUrl: ${e.message}",
                            e
                        )
                        throw Exception("Failed to fetch playlist for url $nextUrl: ${e.message}", e)
                    }
                }

                playlists
            } catch (e: Exception) {
                e.rethrowFailure()
                logger.errorWithThrowable("SpotifyApi", "Error getting user playlists: ${e.message}", e)
                throw Exception("Failed to get user playlists: ${e.message}", e)
            }
        }
    }

    /**
     * A single GET with no catch of its own, so errors reach the caller unwrapped apart from
     * withFreshToken's retry.
     */
    suspend fun getPlaylist(playlistId: String): SpotifyPlaylist {
        return withFreshToken { token ->
            retryWhenRateLimited {
                httpClient.fetchWithRetry("$BASE_URL/playlists/$playlistId", {
                    headers { append("Authorization", "Bearer $token") }
                }, respectRateLimit = false).body<SpotifyPlaylist>()
            }
        }
    }

    /**
     * Fetches the full album objects for [albumIds].
     */
    suspend fun getAlbums(albumIds: List<String>): List<SpotifyAlbum> {
        // Makes one request per album id through fetchAlbums. An album that fails is left out, so
        // the result can be shorter than albumIds.
        return withFreshToken { token ->
            fetchAlbums(token, albumIds)
        }
    }

    /**
     * Holds parsed playlist pages by cache key. takeCachedPage removes entries under mutex.
     */
    private val pageCache = mutableMapOf<String, CacheEntry>()
    private val mutex = Mutex()

    @Volatile
    private var authorized = false

    /** Set once Spotify refused `market=from_token`; later searches leave the market out. */
    @Volatile
    private var marketFromTokenDisabled = false

    /** One bulk `GET /albums?ids=…` request for a batch of album ids. */
    internal suspend fun fetchAlbumBatch(market: String, ids: List<String>): List<SpotifyAlbum> =
        withFreshToken { token ->
            retryWhenRateLimited {
                // Sends all ids in one request, joined by commas without URL encoding, and returns
                // the response's albums list.
                httpClient.fetchWithRetry<SpotifyAlbumsResponse>(
                    "$BASE_URL/albums?ids=${ids.joinToString(",")}&market=$market"
                ) { setBearerAuthorizationFor(token) }.albums
            }
        }

    /** The single-album fallback of a failed batch: one request per id, a failed album is skipped. */
    internal suspend fun fetchAlbumsIndividually(market: String, ids: List<String>): List<SpotifyAlbum> =
        withFreshToken { token -> fetchAlbums(token, ids) }

  /**
   * Fetches full album details for the given album ids, returning those that could be loaded.
   * A failure for a single album is logged and the album skipped.
   */
  private suspend fun fetchAlbums(
    token: String,
    albumIds: List<String>
  ): List<SpotifyAlbum> {
    // Every per-album request carries the same bearer header.
    val request: HttpRequestBuilder.() -> Unit = { setBearerAuthorizationFor(token) }
    val results = mutableListOf<SpotifyAlbum>()
    // Ids are processed one at a time and in input order, so a duplicate id is requested twice.
    for (id in albumIds) {
      val url = "https://api.spotify.com/v1/albums/$id"
      try {
        // Each album gets its own inner attempt loop inside retryWhenRateLimited. Only a
        // RateLimitedException thrown from it makes retryWhenRateLimited run the loop again.
        val album =
          retryWhenRateLimited {
            // Up to three attempts; failed attempts are logged and retried after a backoff.
            val maxAttempts = 3
            // Rate-limit errors are rethrown to the caller instead of being waited out here
            val retryRateLimited = false
            // Remembers the most recent failure, so the final throw can report it.
            var lastError: Exception? = null
            for (attempt in 0 until maxAttempts) {
              try {
                // Goes to the raw client rather than fetchWithRetry, so status handling, logging
                // and backoff are done in this loop.
                val response = httpClient.client.request(url, request)
                // The body of a non-2xx reply is read only for the log. If shouldRetry declines,
                // the loop falls through and tries to decode that body as an album, which usually
                // throws into the catch below.
                if (!response.status.isSuccess()) {
                  val body =
                    runCatching { response.bodyAsText() }.getOrDefault("<failed to read body>")
                  httpClient.logger.warn(
                    "FetchWithRetry",
                    NonSuccessLogAction(attempt, url, response, body)
                  )
                  // A status that shouldRetry accepts waits backoffDelay(attempt) and starts the
                  // next attempt.
                  if (httpClient.shouldRetry(response.status, url, response.headers["Retry-After"])) {
                    delay(httpClient.backoffDelay(attempt))
                    continue
                  }
                }
                // The return label exits only the retryWhenRateLimited block, handing the decoded
                // album to the album variable.
                return@retryWhenRateLimited httpClient.json.decodeFromString<SpotifyAlbum>(
                  response.bodyAsText()
                )
              } catch (e: CancellationException) {
                // Cancellation is rethrown at once, so a cancelled coroutine is not counted as a
                // failed attempt.
                throw e
              } catch (e: Throwable) {
                val error = e.toException()
                // Errors that isRetryable accepts leave the loop at once, without the local
                // backoff.
                if (error.isRetryable()) {
                  throw error
                }
                // retryRateLimited is false, so the wait branch never runs and a
                // RateLimitException is always thrown on its first occurrence.
                if (error is RateLimitException) {
                  lastError = error
                  if (retryRateLimited && attempt != maxAttempts - 1) {
                    delay(error.retryAfterMs)
                    continue
                  }
                  throw error
                }
                // Any other error is logged with its attempt number and retried after
                // backoffDelay(attempt), up to three attempts (0, 1, 2).
                httpClient.logger.warn("FetchWithRetry", FailureLogAction(attempt, error))
                lastError = error
                // On attempt 2, the last one, the error is thrown instead of waiting again.
                if (attempt == maxAttempts - 1) {
                  throw error
                }
                delay(httpClient.backoffDelay(attempt))
              }
            }
            // Reached only when the last attempt hit a retryable status and continued. lastError
            // is then an earlier exception or null.
            throw lastError ?: Exception("Request failed after $maxAttempts attempts")
          }
        results.add(album)
      } catch (error: Throwable) {
        // rethrowFailure may let the error escape. Anything else is logged as a warning, and the
        // album is skipped.
        error.rethrowFailure()
        logger.warn("SpotifyApi") { "Failed to fetch album $id: ${error.message}" }
      }
    }
    // Holds the successfully loaded albums in the order of albumIds.
    return results
  }

    private val tracksCache: MutableMap<String, CachedTracks> = mutableMapOf()

    /**
     * Add tracks to the user's Spotify library using the endpoint:
     *   PUT /me/library?uris=spotify:track:xxx,spotify:track:yyy
     * Batches calls in chunks of 40.
     */
    suspend fun addTracksToLibrary(uris: List<String>) {
        // Callers pass bare track ids. Each id gets the spotify:track: prefix before batching.
        withFreshToken { token ->
            val spotifyUris = uris.map { "spotify:track:$it" }
            // Sends batches of 40. For example, 95 ids give requests for items 0–39, 40–79 and
            // 80–94, and an empty list sends nothing.
            for (i in spotifyUris.indices step 40) {
                val batch = spotifyUris.subList(i, minOf(i + 40, spotifyUris.size))
                // The comma-joined list is encoded as one query value, so its commas and colons
                // are percent-encoded.
                val encodedUris = batch.joinToString(",").encodeURLParameter()
                val fullUrl = "https://api.spotify.com/v1/me/library?uris=$encodedUris"

                val response = retryWhenRateLimited {
                    httpClient.client.request(fullUrl) {
                        method = HttpMethod.Put
                        header("Authorization", "Bearer $token")
                    }
                }
                logger.debug { "addTracksToLibrary response status: ${response.status}" }
                // The first failed batch throws. Batches already accepted stay in the library.
                if (!response.status.isSuccess()) {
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
    suspend fun removeTracksFromLibrary(uris: List<String>) {
        withFreshToken { token ->
            val spotifyUris = uris.map { "spotify:track:$it" }
            // Uses the same 40-item batching as adding, with DELETE. A failing batch throws and
            // leaves earlier removals in place.
            for (i in spotifyUris.indices step 40) {
                val batch = spotifyUris.subList(i, minOf(i + 40, spotifyUris.size))
                val encodedUris = batch.joinToString(",").encodeURLParameter()
                val fullUrl = "https://api.spotify.com/v1/me/library?uris=$encodedUris"

                val response = retryWhenRateLimited {
                    httpClient.client.request(fullUrl) {
                        method = HttpMethod.Delete
                        header("Authorization", "Bearer $token")
                    }
                }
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
    suspend fun addTracksToPlaylist(
        playlistId: String,
        uris: List<String>,
        position: Int? = null
    ) {
        withFreshToken { token ->
            val url = "https://api.spotify.com/v1/playlists/$playlistId/items"

            // Sends batches of 100 ids as a JSON body. An empty list sends no request.
            for (i in uris.indices step 100) {
                val batch = uris.subList(i, minOf(i + 100, uris.size))
                val body = buildJsonObject {
                    put("uris", JsonArray(batch.map { JsonPrimitive("spotify:track:$it") }))
                    // Offsetting the position by i keeps the batches in order. For example,
                    // position 5 with 250 ids inserts at 5, 105 and 205.
                    if (position != null) put("position", position + i)
                }

                val response = retryWhenRateLimited {
                    httpClient.client.request(url) {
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

    private class TrackPage(
        val items: List<SpotifyTrackItem>,
        val listedCount: Int,
        val next: String?,
        val total: Int?
    )

    private data class TrackCacheEntry(
        val items: List<SpotifyTrackItem>,
        val total: Int?,
        val hasMore: Boolean,
        val readAtMs: Long,
    )

    /**
     * Sends all positions in one request against the given snapshot. An empty list returns before
     * any request, though withFreshToken may still refresh the token.
     */
    open suspend fun removeTracksByPosition(playlistId: String, positions: List<Int>, snapshotId: String) {
        withFreshToken { token ->
            if (positions.isEmpty()) return@withFreshToken

            val url = "$BASE_URL/playlists/$playlistId/items"

            val body = buildJsonObject {
                put("snapshot_id", snapshotId)
                put("positions", JsonArray(positions.map { JsonPrimitive(it) }))
            }

            val response = retryWhenRateLimited {
                httpClient.client.delete(url) {
                    configureDelete(token, body)
                }
            }

            if (!response.status.isSuccess()) {
                throw Exception("Failed to remove playlist items by position: ${response.status}")
            }
        }
    }

    /**
     * Removes every occurrence of each track, in chunks of MAX_BATCH_SIZE. For example, 230 ids
     * give bodies of 100, 100 and 30 items. No snapshot id is sent.
     */
    open suspend fun removeTracksByUri(playlistId: String, uris: List<String>) {
        withFreshToken { token ->
            if (uris.isEmpty()) return@withFreshToken

            val url = "$BASE_URL/playlists/$playlistId/items"

            val batches = uris.chunked(MAX_BATCH_SIZE)
            for (batch in batches) {
                val body = buildJsonObject {
                    put("items", JsonArray(batch.map { uri ->
                        JsonObject(mapOf("uri" to JsonPrimitive("spotify:track:$uri")))
                    }))
                }

                val response = retryWhenRateLimited {
                    httpClient.client.delete(url) {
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
     * Shared by both removal methods. It encodes the body with the default Json instance, not the
     * injected json.
     */
    private fun HttpRequestBuilder.configureDelete(token: String, body: JsonObject) {
        method = HttpMethod.Delete
        header("Authorization", "Bearer $token")
        contentType(ContentType.Application.Json)
        setBody(Json.encodeToString(JsonObject.serializer(), body))
    }

    // Create a new playlist for the current user
    suspend fun createPlaylist(
        name: String,
        description: String?,
        isPublic: Boolean,
        collaborative: Boolean
    ): SpotifyPlaylist {
        // The description is left out when null, while public and collaborative are always sent.
        return withFreshToken { token ->
            val url = "https://api.spotify.com/v1/me/playlists"
            val body = buildJsonObject {
                put("name", name)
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
                // The status is not checked here. A failure surfaces only when the request or the
                // decoding of the body as SpotifyPlaylist throws, and it is then wrapped below.
                retryWhenRateLimited { httpClient.client.request(url, configure).body<SpotifyPlaylist>() }
            } catch (e: Exception) {
                e.rethrowFailure()
                logger.error("SpotifyApi", "Error creating playlist '$name': ${e.message}", e)
                throw Exception("Failed to create playlist '$name': ${e.message}", e)
            }
        }
    }

    suspend fun unfollowPlaylist(playlistId: String) {
        // Delegates to UnfollowPlaylist with this instance and the fresh token.
        withFreshToken { token -> UnfollowPlaylist(playlistId, this).runUnfollow(token) }
    }

    suspend fun getPlaylistTracks(playlistId: String): List<SpotifyTrackItem> {
        // Delegates to PlaylistTracks with this instance and the fresh token.
        return withFreshToken { token -> PlaylistTracks(this).fetchTracks(playlistId, token) }
    }

    // Returns the ids of the given tracks that Spotify can't play for the current user.
    override suspend fun suggest(uris: Collection<String>): Set<String> =
        withFreshToken { token ->
            val authorize: HttpRequestBuilder.() -> Unit = { header("Authorization", "Bearer $token") }
            // Keeps the unplayable ids in the order they were first met.
            val unplayable = LinkedHashSet<String>()
            // distinct() checks each id once, even if it is passed several times.
            for (id in uris.distinct()) {
                val url =
                    "https://api.spotify.com/v1/tracks/${id.encodeURLParameter()}?market=from_token"
                val trackBody = try {
                    retryWhenRateLimited { httpClient.client.request(url, authorize).body<String>() }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    // A NotFoundException anywhere in the cause chain counts as unplayable.
                    if (e.causeChain().any { it is NotFoundException }) {
                        unplayable += id
                        continue
                    }
                    // Auth and rate-limit failures are rethrown. A 401 lets withFreshToken refresh
                    // and re-run the whole loop.
                    if (e.causeChain().any { it is UnauthorizedException || it is RateLimitedException }) throw e
                    // Any other failure is only logged, and that id is left out, which counts it
                    // as playable.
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
        // Input that is not JSON, or is not an object, yields false.
        val root = runCatching { json.parseToJsonElement(trackBody).jsonObject }.getOrNull()
            ?: return false
        // Reports true when is_playable is explicitly false or a restrictions object is present.
        // {"is_playable":true,"restrictions":{}} is unplayable, while a body with neither key is
        // not.
        return (root["is_playable"] as? JsonPrimitive)?.booleanOrNull == false ||
            root["restrictions"] is JsonObject
    }

    /**
     * Moves `rangeLength` items starting at `rangeStart` so they sit before `insertBefore`.
     */
    open suspend fun reorderPlaylistItems(
        playlistId: String,
        rangeStart: Int,
        insertBefore: Int,
        rangeLength: Int = 1,
        snapshotId: String? = null,
    ) {
        // For example, rangeStart 3, rangeLength 2 and insertBefore 0 ask for items 3 and 4 to
        // move to the front. With a snapshotId, the change is tied to that playlist version.
        withFreshToken { token ->
            val url = "https://api.spotify.com/v1/playlists/$playlistId/items"
            val body = buildJsonObject {
                put("range_start", rangeStart)
                put("insert_before", insertBefore)
                put("range_length", rangeLength)
                if (snapshotId != null) {
                    put("snapshot_id", snapshotId)
                }
            }
            val configure: HttpRequestBuilder.() -> Unit = {
                method = HttpMethod.Put
                header("Authorization", "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(Json.encodeToString(body))
            }
            // A non-2xx status throws with the status in the message.
            val response = retryWhenRateLimited { httpClient.client.request(url, configure) }
            if (!response.status.isSuccess()) {
                throw Exception("Failed to reorder playlist items: ${response.status}")
            }
        }
    }

    /**
     * Parses the raw JSON of a playlist into a cache entry.
     *
     * A page is admitted only when it carries the playlist's entire item list
     * and every item decodes into a complete object. Anything less yields null.
     */
    private fun parseCachedPage(raw: String): CacheEntry? {
        // Unparseable or non-object JSON gives null.
        val root = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return null

        // The listing sits under "tracks", or else under "items".
        val page = root["tracks"] as? JsonObject ?: root["items"] as? JsonObject ?: return null
        // A junk page with no items array can never be whole.
        val rawItems = page["items"] as? JsonArray ?: return null

        // A reply starting past the first item is the rest of a longer playlist,
        // never the whole of one.
        val offset = (page["offset"] as? JsonPrimitive)?.intOrNull ?: 0
        if (offset != 0) return null

        // mapNotNull drops entries that fail to decode, so the size check below can detect them.
        val items = rawItems.mapNotNull { element ->
            kotlin.runCatching { json.decodeFromJsonElement<SpotifyTrackItem>(element) }.getOrNull()
        }
        // An entry that failed to decode means this page is not the whole list.
        if (items.size != rawItems.size) return null

        // A missing or non-numeric total is null, which fails the completeness check when there is
        // no next link.
        val total = (page["total"] as? JsonPrimitive)?.intOrNull
        // A JSON null for next is a primitive with null content, so it counts as no continuation.
        val hasMore = (page["next"] as? JsonPrimitive)?.contentOrNull != null

        // A page advertising a continuation with no items behind it is malformed.
        if (hasMore && items.isEmpty()) return null
        // An unknown or mismatched total cannot prove the first page is complete.
        if (!hasMore && (total == null || items.size != total)) return null

        // Stamps the entry with the current clock time, so takeCachedPage can judge its age. For
        // example, 30 decoded items with total 30 and no next are admitted, while a total of 31
        // gives null.
        return CacheEntry(items, total, hasMore, clock.now().toEpochMilliseconds())
    }

    internal suspend fun takeCachedPage(cacheKey: String): CacheEntry? {
        // The entry is removed whether or not it is still fresh, so each stored page is handed out
        // at most once.
        val entry = mutex.withLock { pageCache.remove(cacheKey) } ?: return null
        // An entry read at 1_000_000 ms and taken at 1_025_000 is 25_000 ms old and is returned.
        // At 1_031_000 it is dropped. A negative age from a clock that went back is also rejected.
        val age = clock.now().toEpochMilliseconds() - entry.readAtMs
        return entry.takeIf { age in 0..30_000L }
    }

    @Suppress("NestedBlockDepth")
    internal fun parsePlaylistPage(raw: String, playlistId: String): PageChunk {
        // Non-JSON text or a non-object root becomes an IncompleteReadException.
        val body = try {
            json.parseToJsonElement(raw).jsonObject
        } catch (e: Exception) {
            throw IncompleteReadException("Spotify playlist $playlistId returned a page that is not JSON", e)
        }
        // A page without an items array cannot be used for paging, so it throws rather than
        // returning an empty chunk.
        val rawItems = body["items"] as? JsonArray
            ?: throw IncompleteReadException("Spotify playlist $playlistId returned a page without items")
        // Items that fail to decode are skipped.
        val items = ArrayList<SpotifyTrackItem>()
        // An item that fails to decode is left out silently, while the page is still accepted.
        rawItems.forEach { element ->
            kotlin.runCatching {
                json.decodeFromJsonElement<SpotifyTrackItem>(element)
            }.getOrNull()?.let { item -> items += item }
        }
        logger.w {
            "Spotify playlist $playlistId: decoded ${items.size} of ${rawItems.size} items"
        }
        // listedCount keeps the raw array size, so listedCount minus items.size is the number of
        // skipped entries. next and total are null when absent.
        return PageChunk(
            items = items,
            listedCount = rawItems.size,
            next = (body["next"] as? JsonPrimitive)?.contentOrNull,
            total = (body["total"] as? JsonPrimitive)?.intOrNull,
        )
    }

    // ------------------------------------------------------------------
    // Public API Methods
    // ------------------------------------------------------------------

    suspend fun changePlaylistDetails(
        playlistId: String,
        name: String? = null,
        description: String? = null,
        isPublic: Boolean? = null,
        collaborative: Boolean? = null
    ) {
        // Runs without retryWhenRateLimited, so rate-limit errors are not waited out here.
        withFreshToken { token ->
            val body = ChangeDetailsRequest(name, description, isPublic, collaborative)
            val response = httpClient.client.put("https://api.spotify.com/v1/playlists/$playlistId") {
                headers { setBearerHeader(token) }
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            // A non-2xx status throws HttpStatusException with its code. The body text is read and
            // discarded.
            response.requirePayload()
            Unit
        }
    }

    /**
     * Sends one search request for up to 10 tracks and turns the results into provider matches.
     */
    override suspend fun search(deviceId: TrackSearchInput, query: String): ProviderSearchResponse {
        return withFreshToken { token ->
            val authorize: HttpRequestBuilder.() -> Unit = {
                headers { append(HttpHeaders.Authorization, "Bearer $token") }
            }

            // One search request; the market parameter is left out when null.
            suspend fun searchTracks(market: String?): SpotifySearchTrackResponse {
                // The query is URL-encoded and sent as q, restricted to tracks, with limit 10.
                val encodedQuery = query.encodeURLParameter()
                val marketParam = market?.let { "&market=$it" } ?: ""
                val url = "https://api.spotify.com/v1/search?q=$encodedQuery&type=track&limit=10$marketParam"
                return retryWhenRateLimited {
                    val raw = httpClient.fetchRawJson(url, { authorize() }, 3, false)
                    // The decoded response is paired with the raw text, and only the decoded part
                    // is kept.
                    httpClient.json.decodeFromString<SpotifySearchTrackResponse>(raw) to raw
                }.first
            }

            // Once the flag is set, this instance never sends a market again.
            val response = if (marketFromTokenDisabled) {
                searchTracks(null)
            } else {
                try {
                    searchTracks("from_token")
                } catch (e: Exception) {
                    // Only a rejected request falls back to searching without a market.
                    if (e.causeChain().none { it is HttpStatusException }) throw e
                    logger.warn("SpotifyApi") { "Spotify refused market=from_token; searching without it" }
                    // The flag is set only after the no-market search succeeds. If that search
                    // also fails, later calls still try from_token.
                    searchTracks(null).also { marketFromTokenDisabled = true }
                }
            }

            // Non-playable results are filtered out while building the response.
            response.tracks.items.toProviderResponse()
        }
    }

    // ------------------------------------------------------------------
    // Generic Helpers
    // ------------------------------------------------------------------

    private fun rateLimitMessage(attempt: Int, maxRetries: Int, waitMillis: Long) =
        "429 rate limited (attempt ${attempt + 1}/$maxRetries). Global cooldown ${waitMillis}ms."

    /**
     * Used by changePlaylistDetails to add the bearer header inside a headers block.
     */
    private fun HeadersBuilder.setBearerHeader(token: String) {
        append(HttpHeaders.Authorization, "Bearer $token")
    }

    private fun HttpRequestBuilder.setBearerAuthorization(token: String) {
        headers {
            append(HttpHeaders.Authorization, "Bearer $token")
        }
    }

    // ------------------------------------------------------------------
    // Helper extensions
    // ------------------------------------------------------------------

    private fun HeadersBuilder.setBearerHeaderFor(token: String) {
        append(HttpHeaders.Authorization, "Bearer $token")
    }

    /**
     * Used by the album requests to add the bearer header to a request builder.
     */
    private fun HttpRequestBuilder.setBearerAuthorizationFor(token: String) {
        headers { setBearerHeaderFor(token) }
    }

    private fun albumFallbackMessage(albumId: String, throwable: Throwable): String =
        "Failed to fetch album $albumId during single-album fallback: ${throwable.message}"

    private fun batchRecoveryMessage(validItems: List<SpotifyTrackItem>, playlistId: String, items: JsonArray): String =
        "Recovered ${validItems.size} valid tracks from failed batch in playlist $playlistId; skipped=${items.size - validItems.size}"

    /**
     * Turns playable search results into matches, using the largest album image as cover.
     */
    private fun List<SpotifyApiTrack>.toProviderResponse(): ProviderSearchResponse {
        // Tracks with is_playable == false are removed, while a missing value counts as playable.
        val matches = this
            .filter { it.is_playable != false }
            .map { track ->
                val bestImage = track.album.images.maxByOrNull { it.width * it.height }
                SearchMatch.SpotifyMatch(
                    trackId = track.id,
                    albumCoverUrl = bestImage?.url,
                    matchInfo = SearchMatch.MatchInfo(
                        title = track.name,
                        artist = track.artists.mapNotNull { it.name?.takeIf(String::isNotBlank) }.joinToString(", "),
                        durationSeconds = track.duration_ms.toLong() / 1000,
                        album = track.album.name,
                        isrc = track.external_ids?.isrc,
                        releaseDate = (track.album as? SpotifyApiAlbum)?.release_date
                    )
                )
            }
        // Matches keep Spotify's result order.
        return ProviderSearchResponse(matches)
    }

    /** Fails on a non-2xx status, otherwise hands back the response body. */
    private suspend fun HttpResponse.requirePayload(): String {
        // Non-2xx responses become HttpStatusException carrying the numeric status.
        if (!status.isSuccess()) throw HttpStatusException(status.value, "Spotify request failed: $status")
        return bodyAsText()
    }

    /** Body of `PUT /playlists/{id}`; null details are left out. */
    @Serializable
    private data class ChangeDetailsRequest(
        @EncodeDefault(EncodeDefault.Mode.NEVER) val name: String? = null,
        @EncodeDefault(EncodeDefault.Mode.NEVER) val description: String? = null,
        @SerialName("public") @EncodeDefault(EncodeDefault.Mode.NEVER) val isPublic: Boolean? = null,
        @EncodeDefault(EncodeDefault.Mode.NEVER) val collaborative: Boolean? = null,
    )

    /**
     * Only the tracks paging object of the search reply is modelled.
     */
    @Serializable
    private data class SpotifySearchTrackResponse(val tracks: SpotifyPagingObject<SpotifyApiTrack>)
}
