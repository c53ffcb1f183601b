/*
 * Works with SoundCloud's REST API for the signed-in user: reading playlists, likes and the
 * profile, searching tracks, creating, renaming, editing and deleting playlists, and liking
 * tracks. Most operations that take no auth argument follow one path. refreshIfExpiring snapshots
 * the auth state and renews a token close to expiry, and requireAuth rereads the state. The
 * request then runs inside authRunner.throttle, and an UnauthorizedException leads to one more
 * refresh and a single repeat through retryAfterRefresh. The shared state is auth.state, which
 * both the refresh calls and the requests read. Paged endpoints are followed through next_href
 * until it is null, while methods that take an explicit auth state skip the refresh path and, in
 * several cases, log failures and return null or false.
 */
package com.velnoro.p3.platform.soundcloud

import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger2
import com.velnoro.network.NotFoundException
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.UnauthorizedException
import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.AuthState
import com.velnoro.music.platform.ProviderSearchResponse
import com.velnoro.music.platform.RateLimiter
import com.velnoro.music.platform.SearchProvider
import com.velnoro.music.platform.TrackSearchInput
import com.velnoro.platform.auth.OAuthGrantStatus
import com.velnoro.p3.platform.soundcloud.auth.SoundCloudAuth
import com.velnoro.platform.spotify.api.AuthApiUtils.nowMillis
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import com.velnoro.network.ApiClient
import com.velnoro.network.RateLimitedException
import com.velnoro.network.isRetryable
import com.velnoro.network.toException
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.decodeFromString
import io.ktor.http.encodeURLParameter

/**
 * A token whose expiresAt lies less than this many milliseconds ahead of now is renewed before the
 * request; see refreshIfExpiring.
 */
private const val TOKEN_REFRESH_THRESHOLD_MS = 60_000L

/**
 * authRunner.throttle wraps each request of the refresh-and-retry operations, including the repeat
 * after a refresh, so a retried call is throttled like the first one.
 */
class SoundcloudSource(
    internal val apiClient: RetryingHttpClient,
    private val auth: SoundCloudAuth,
    private val repository: SourceRepository,
    private val authRunner: RateLimiter,
    internal val logger: Logger2 = Logger2.create(),
) : SearchProvider {
    override val sourceType = SourceType.Soundcloud

    /**
     * True only when the user is signed in and at least one stored Soundcloud source is Active;
     * the && skips the repository query when not signed in.
     */
    override suspend fun isAvailable(): Boolean =
        auth.state.value is AuthState.Authenticated &&
            repository.getByType(SourceType.Soundcloud).any { it.status == SourceStatus.Active }

    // ── Data fetching ─────────────────────────────────────────────────────────

    suspend fun getPlaylists(): List<SoundcloudPlaylist> {
        // The snapshot taken before any refresh supplies the refresh token for the catch below;
        // requireAuth then reads the state again, so the request uses a token renewed just above.
        val initial = refreshIfExpiring()
        return try {
            // requireAuth sits inside the try, so a state left unauthenticated by a failed
            // proactive refresh also reaches the catch and gets one more refresh attempt.
            requireAuth().let { current -> authRunner.throttle { fetchPlaylistsWithRetry(current) } }
        } catch (e: UnauthorizedException) {
            // The repeat runs at most once: an UnauthorizedException thrown inside it is not
            // caught here and reaches the caller.
            retryAfterRefresh(initial, e) { fresh -> authRunner.throttle { fetchPlaylistsWithRetry(fresh) } }
        }
    }

    /** Fetches a single playlist by id. */
    suspend fun getPlaylist(playlistId: Long): SoundcloudPlaylist {
        val initial = refreshIfExpiring()
        return try {
            requireAuth().let { current -> authRunner.throttle { fetchPlaylist(playlistId, current.accessToken) } }
        } catch (e: UnauthorizedException) {
            // Exceptions other than UnauthorizedException, from the first try or the repeat, reach
            // the caller unchanged.
            retryAfterRefresh(initial, e) { fresh -> authRunner.throttle { fetchPlaylist(playlistId, fresh.accessToken) } }
        }
    }

    suspend fun fetchLikes(): List<SoundcloudLike> {
        val initial = refreshIfExpiring()
        return try {
            requireAuth().let { current -> authRunner.throttle { fetchLikesWithRetry(current) } }
        } catch (e: UnauthorizedException) {
            // Goes through fetchLikesWithRetry to the paged fetchLikes(auth), so every liked track
            // comes back in page order.
            retryAfterRefresh(initial, e) { fresh -> authRunner.throttle { fetchLikesWithRetry(fresh) } }
        }
    }

    // ── Track search ──────────────────────────────────────────────────────────

    override suspend fun search(track: TrackSearchInput, normalizedText: String): ProviderSearchResponse {
        val initial = refreshIfExpiring()
        return try {
            // Only normalizedText is passed on to the request; the TrackSearchInput argument is
            // not used here.
            requireAuth().let { current -> authRunner.throttle { searchTracks(current, normalizedText) } }
        } catch (e: UnauthorizedException) {
            retryAfterRefresh(initial, e) { fresh -> authRunner.throttle { searchTracks(fresh, normalizedText) } }
        }
    }

    // ── Playlist creation and editing ─────────────────────────────────────────

    suspend fun createPlaylist(
        name: String,
        isPrivate: Boolean,
        trackIds: List<Long>,
    ): SoundcloudPlaylist {
        val initial = refreshIfExpiring()
        return try {
            // isPrivate picks the sharing value, and the track ids are sent in list order.
            requireAuth().let { current -> authRunner.throttle { createPlaylistOnce(current, name, isPrivate, trackIds) } }
        } catch (e: UnauthorizedException) {
            retryAfterRefresh(initial, e) { fresh -> authRunner.throttle { createPlaylistOnce(fresh, name, isPrivate, trackIds) } }
        }
    }

    suspend fun renamePlaylist(playlistId: Long, title: String): SoundcloudPlaylist {
        val initial = refreshIfExpiring()
        return try {
            requireAuth().let { current -> authRunner.throttle { renamePlaylistOnce(playlistId, current, title) } }
        } catch (e: UnauthorizedException) {
            retryAfterRefresh(initial, e) { fresh -> authRunner.throttle { renamePlaylistOnce(playlistId, fresh, title) } }
        }
    }

    suspend fun editPlaylistTracks(
        playlistId: Long,
        trackIds: (List<Long>) -> List<Long>,
    ): SoundcloudPlaylist {
        val initial = refreshIfExpiring()
        return try {
            // trackIds is a transform, not a list: it is applied to ids read inside the same
            // throttled call, and a repeat after refresh reads the playlist again and reapplies
            // it.
            requireAuth().let { current -> authRunner.throttle { syncPlaylistOnce(playlistId, current, trackIds) } }
        } catch (e: UnauthorizedException) {
            retryAfterRefresh(initial, e) { fresh -> authRunner.throttle { syncPlaylistOnce(playlistId, fresh, trackIds) } }
        }
    }

    suspend fun likeTrack(trackId: Long) {
        val initial = refreshIfExpiring()
        try {
            requireAuth().let { current -> authRunner.throttle { likeTrackOnce(current, trackId) } }
        } catch (e: UnauthorizedException) {
            retryAfterRefresh(initial, e) { fresh -> authRunner.throttle { likeTrackOnce(fresh, trackId) } }
        }
    }

    suspend fun unlikeTrack(trackId: Long) {
        val initial = refreshIfExpiring()
        try {
            requireAuth().let { current -> authRunner.throttle { unlikeTrackOnce(current, trackId) } }
        } catch (e: UnauthorizedException) {
            retryAfterRefresh(initial, e) { fresh -> authRunner.throttle { unlikeTrackOnce(fresh, trackId) } }
        }
    }

    /** Deletes one of the user's playlists with the current, refreshed token. */
    suspend fun deletePlaylist(playlistId: Long): Boolean = refreshIfExpiring().let { deletePlaylist(requireAuth(), playlistId) }

    /** Like [likeTrack], but a [NotFoundException] is only logged. */
    suspend fun likeTrackSafely(trackId: Long) {
        // The outer try covers both the first attempt and the repeat after refresh, so a
        // NotFoundException from either is logged and swallowed; any other exception still
        // propagates.
        try {
            val initial = refreshIfExpiring()
            try {
                requireAuth().let { current -> authRunner.throttle { likeTrackOnce(current, trackId) } }
            } catch (e: UnauthorizedException) {
                retryAfterRefresh(initial, e) { fresh -> authRunner.throttle { likeTrackOnce(fresh, trackId) } }
            }
        } catch (e: NotFoundException) {
            logger.warn("SoundcloudApi") { "Track $trackId was not liked on SoundCloud" }
        }
    }

    suspend fun isTrackLiked(trackId: Long): Boolean {
        val initial = refreshIfExpiring()
        return try {
            requireAuth().let { current -> authRunner.throttle { isTrackLikedOnce(current, trackId) } }
        } catch (e: UnauthorizedException) {
            retryAfterRefresh(initial, e) { fresh -> authRunner.throttle { isTrackLikedOnce(fresh, trackId) } }
        }
    }

    suspend fun getMe(): SoundcloudMe {
        val initial = refreshIfExpiring()
        return try {
            requireAuth().let { current -> authRunner.throttle { fetchMeWithRetry(current) } }
        } catch (e: UnauthorizedException) {
            retryAfterRefresh(initial, e) { fresh -> authRunner.throttle { fetchMeWithRetry(fresh) } }
        }
    }

    // ── Internals ─────────────────────────────────────────────────────────────

    /**
     * Refreshes the token if it expires within 60 s and returns the auth state
     * seen before the refresh. A missing auth state throws IllegalStateException.
     */
    private suspend fun refreshIfExpiring(): AuthState.Authenticated {
        val current = auth.state.value as? AuthState.Authenticated
            ?: error("User not authenticated")
        // With expiresAt 30 000 ms ahead of now, 30 000 < 60 000 and a refresh runs; at 90 000 ms
        // ahead nothing happens. Without a refresh token the old token is kept.
        if (current.expiresAt < nowMillis() + TOKEN_REFRESH_THRESHOLD_MS) {
            // The refresh result is ignored here; requireAuth afterwards decides from the state
            // whether the call can go ahead.
            current.refreshToken?.let { auth.refreshToken(it) }
        }
        // Returning the snapshot from before the refresh keeps its refresh token available for
        // retryAfterRefresh even if the state changes meanwhile.
        return current
    }

    /**
     * Reads the state again after refreshIfExpiring and throws UnauthorizedException, not
     * IllegalStateException, so the callers' catch blocks send this case into retryAfterRefresh.
     */
    private fun requireAuth(): AuthState.Authenticated =
        auth.state.value as? AuthState.Authenticated
            ?: throw UnauthorizedException("Proactive token refresh failed")

    /**
     * Retry after a [UnauthorizedException]: refreshes with [base]'s refresh token
     * and runs [op] once with the then-current authenticated state.
     *
     * Without a refresh token, or without an authenticated state after the refresh,
     * [original] is rethrown. An [OAuthGrantStatus.Unreachable] refresh is surfaced
     * as a [SoundcloudException].
     */
    private suspend fun <T> retryAfterRefresh(
        base: AuthState.Authenticated,
        original: UnauthorizedException,
        op: suspend (AuthState.Authenticated) -> T,
    ): T {
        val refresh = base.refreshToken ?: throw original
        // Only Unreachable is singled out; any other grant status falls through, and the state
        // read below decides between running op and rethrowing original.
        if (auth.refreshToken(refresh) == OAuthGrantStatus.Unreachable) {
            throw SoundcloudException("Couldn't renew the SoundCloud sign-in: ${original.message}")
        }
        // op gets the state after the refresh, not base, so the repeat uses the renewed access
        // token.
        return when (val fresh = auth.state.value) {
            is AuthState.Authenticated -> op(fresh)
            else -> throw original
        }
    }

    // Both answers are paged (collection, next_href): every page is read.
    private suspend fun fetchPlaylistsWithRetry(current: AuthState.Authenticated): List<SoundcloudPlaylist> =
        fetchAll(current)

    private suspend fun fetchLikesWithRetry(current: AuthState.Authenticated): List<SoundcloudLike> =
        fetchLikes(current)

    /**
     * Errors from fetchWithRetry are not caught here, so they reach getMe's caller.
     */
    private suspend fun fetchMeWithRetry(current: AuthState.Authenticated): SoundcloudMe =
        apiClient.fetchWithRetry<SoundcloudMe>("https://api.soundcloud.com/me") {
            authorize(current.accessToken)
        }

    /**
     * A SoundcloudApi sharing this source's client and logger is built on each call and handed to
     * SearchTracksLambda with the auth state and text; that object is invoked at once and its
     * result returned.
     */
    private suspend fun searchTracks(current: AuthState.Authenticated, normalizedText: String): ProviderSearchResponse =
        SearchTracksLambda(current, SoundcloudApi(apiClient, logger), normalizedText)()

    private suspend fun createPlaylistOnce(
        current: AuthState.Authenticated,
        name: String,
        isPrivate: Boolean,
        trackIds: List<Long>,
    ): SoundcloudPlaylist {
        // Each id becomes its own object holding a soundcloud:tracks URN, e.g. ids [12, 34] give
        // two objects ending in :12 and :34; an empty list sends an empty array.
        val body = buildJsonObject {
            putJsonObject("playlist") {
                put("title", name)
                // Here the flag means private; createPlaylistSuspend takes isPublic with the
                // opposite sense.
                put("sharing", if (isPrivate) "private" else "public")
                putJsonArray("tracks") {
                    for (id in trackIds) addJsonObject { put("urn", "soundcloud:tracks:$id") }
                }
            }
        }
        return apiClient.fetchWithRetry<SoundcloudPlaylist>("https://api.soundcloud.com/playlists") {
            method = HttpMethod.Post
            authorize(current.accessToken)
            header(HttpHeaders.ContentType, ContentType.Application.Json.toString())
            setBody(body)
        }
    }

    private suspend fun renamePlaylistOnce(
        playlistId: Long,
        current: AuthState.Authenticated,
        title: String,
    ): SoundcloudPlaylist {
        // Only the title goes in the body; configureJsonPut sets the PUT method, the OAuth header
        // and the JSON headers.
        val body = buildJsonObject {
            putJsonObject("playlist") { put("title", title) }
        }
        return apiClient.fetchWithRetry<SoundcloudPlaylist>("https://api.soundcloud.com/playlists/$playlistId") {
            configureJsonPut(current.accessToken, body)
        }
    }

    /** Applies [trackIds] to the playlist's current track ids and writes the result back. */
    private suspend fun syncPlaylistOnce(
        playlistId: Long,
        current: AuthState.Authenticated,
        trackIds: (List<Long>) -> List<Long>,
    ): SoundcloudPlaylist {
        // A failed read throws out of fetchPlaylist, so the transform never runs and nothing is
        // written.
        val playlist = fetchPlaylist(playlistId, current.accessToken)
        // Example: stored ids [5, 7] and a transform { it + 9 } write [5, 7, 9] back through
        // updatePlaylist.
        val target = trackIds(playlist.tracks.map { it.id })
        // If the update comes back null, the write failed and the caller gets an exception.
        return updatePlaylist(playlistId, target, current.accessToken)
            ?: throw SoundcloudException("Couldn't update SoundCloud playlist $playlistId")
    }

    /**
     * Calls the client directly instead of fetchWithRetry, and the response is not examined, so
     * only a thrown exception signals failure here.
     */
    private suspend fun likeTrackOnce(current: AuthState.Authenticated, trackId: Long) {
        apiClient.client.post("https://api.soundcloud.com/likes/tracks/$trackId") {
            authorize(current.accessToken)
        }
    }

    private suspend fun unlikeTrackOnce(current: AuthState.Authenticated, trackId: Long) {
        apiClient.client.delete("https://api.soundcloud.com/likes/tracks/$trackId") {
            authorize(current.accessToken)
        }
    }

    /**
     * Any 2xx answer counts as liked and any other status as not liked; no body is read.
     */
    private suspend fun isTrackLikedOnce(current: AuthState.Authenticated, trackId: Long): Boolean =
        apiClient.client.get("https://api.soundcloud.com/me/likes/tracks/$trackId") {
            authorize(current.accessToken)
        }.status.isSuccess()

    // ── Single playlist ───────────────────────────────────────────────────────

    /** Fetches a single playlist by SoundCloud id. */
    internal suspend fun fetchPlaylist(playlistId: Long, accessToken: String): SoundcloudPlaylist {
        // Has no refresh logic: the caller supplies the token, and anything fetchWithRetry throws
        // propagates.
        val url = "https://api.soundcloud.com/playlists/$playlistId"
        return apiClient.fetchWithRetry<SoundcloudPlaylist>(url) {
            authorize(accessToken)
        }
    }

    /**
     * Replaces a SoundCloud playlist's track list via PUT /playlists/{id}.
     * Returns null if the update fails.
     */
    internal suspend fun updatePlaylist(
        playlistId: Long,
        trackIds: List<Long>,
        accessToken: String
    ): SoundcloudPlaylist? {
        // The body holds only the tracks array, so the given list replaces the whole stored list;
        // an empty list sends an empty array.
        val url = "https://api.soundcloud.com/playlists/$playlistId"
        return try {
            val body = buildJsonObject {
                putJsonObject("playlist") {
                    putJsonArray("tracks") {
                        for (id in trackIds) addJsonObject { put("urn", "soundcloud:tracks:$id") }
                    }
                }
            }
            apiClient.fetchWithRetry<SoundcloudPlaylist?>(url) {
                configureJsonPut(accessToken, body)
            }
        } catch (e: Exception) {
            // rethrowFailure sees the exception first; only if it returns is the error logged and
            // null returned, which syncPlaylistOnce turns into a SoundcloudException.
            e.rethrowFailure()
            logger.errorWithThrowable("SoundcloudApi", "Error updating playlist: ${e.message}", e)
            null
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Attaches the SoundCloud `Authorization: OAuth {token}` header. */
    private fun HttpRequestBuilder.authorize(accessToken: String) {
        header(HttpHeaders.Authorization, "OAuth $accessToken")
    }

    /** Configures a request for a SoundCloud JSON PUT. */
    private fun HttpRequestBuilder.configureJsonPut(accessToken: String, body: JsonObject) {
        // The body is passed as a JsonObject rather than a string, with Accept and Content-Type
        // both set to JSON.
        method = HttpMethod.Put
        authorize(accessToken)
        header(HttpHeaders.Accept, "application/json; charset=utf-8")
        header(HttpHeaders.ContentType, ContentType.Application.Json.toString())
        setBody(body)
    }

    /**
     * Poll track status until FullyResolved or timeout.
     */
    suspend fun monitorTrackStatusUntilComplete(
        identifier: String,
        source: String,
        authState: AuthState.Authenticated): Boolean {

        // Track statuses that we deem good enough to include in the playlist.
        val acceptableStatusSet = setOf("ResolvedByOtherSources", "Resolved", "FullyResolved")

        // Up to 15 polls, each unsettled one followed by a 2 000 ms wait, including the 15th, so a
        // status that never settles returns false after 15 requests and 30 000 ms of waiting.
        for (attempt in 1..15) {
            val status = getTrackResolutionStatus(identifier, source, authState)
            logger.info("Monitor", "Attempt $attempt for track $identifier, Status: $status")
            when {
                status in acceptableStatusSet -> return true
                // Failed stops at once; any other string, or null from a failed lookup, keeps
                // polling.
                status == "Failed" -> return false
                else -> delay(2000)
            }
        }
        return false
    }

    /**
     * Get track resolution status from SoundCloud SRS endpoint.
     */
    suspend fun getTrackResolutionStatus(
        identifier: String,
        source: String,
        authState: AuthState.Authenticated): String? {
        // Only the identifier is URL-encoded; source is inserted as given, and limit=1 asks for
        // one match.
        val encodedIdentifier = identifier.encodeURLParameter()
        val url = "$SRS_BASE_URL/v1/tracks?q=$encodedIdentifier&source=$source&limit=1"
        return try {
            val response: String = apiClient.fetchRawJson(url, { authorize(authState.accessToken) })
            // Unparsable JSON gives null instead of an exception; the status comes from the first
            // element of collection, and a missing collection, element or status field also gives
            // null.
            val json = runCatching { apiClient.json.parseToJsonElement(response).jsonObject }.getOrNull()
                ?: return null
            json["collection"]?.jsonArray?.firstOrNull()
                ?.jsonObject?.get("status")?.jsonPrimitive?.contentOrNull
        } catch (e: NotFoundException) {
            logger.error("Monitor", "404 Error: URL $url not found", e)
            null
        } catch (e: RateLimitedException) {
            // Rate limiting gives null like not-found, so monitorTrackStatusUntilComplete treats
            // it as an unsettled status and polls again after its delay.
            logger.error("Monitor", "429 Rate Limited: will retry next attempt", e)
            null
        } catch (e: CancellationException) {
            // Never swallow structured-concurrency cancellation.
            throw e
        } catch (e: Exception) {
            logger.error("Monitor", "Error fetching status from $url", e)
            null
        }
    }

    suspend fun searchForTrack(
        trackName: String,
        artistName: String,
        authState: AuthState.Authenticated): SoundcloudTrack? {

        // Track and artist are joined with one space before encoding, e.g. "Intro" and "Band"
        // become Intro%20Band in the query.
        val encodedQuery = "$trackName $artistName".encodeURLParameter()
        val searchUrl = "$TRACKS_URL?q=$encodedQuery&limit=1"

        return try {
            val response: String = apiClient.fetchRawJson(searchUrl, { authorize(authState.accessToken) })
            val parsed = apiClient.json.decodeFromString<SoundcloudPagedResponse<SoundcloudTrack>>(response)
            // Only the first hit is returned; an empty collection gives null.
            parsed.collection.firstOrNull()
        } catch (e: NotFoundException) {
            logger.error("SoundcloudApi", "Track not found: $searchUrl", e)
            null
        } catch (e: RateLimitedException) {
            logger.error("SoundcloudApi", "429 Rate Limited: $searchUrl — ${e.message}", e)
            // Unlike not-found and other errors, rate limiting is rethrown to the caller instead
            // of becoming null.
            throw e
        } catch (e: CancellationException) {
            // Never swallow structured-concurrency cancellation.
            throw e
        } catch (e: Exception) {
            logger.error("SoundcloudApi", "Error searching for track: ${e.message}", e)
            null
        }
    }

    suspend fun addTracksToPlaylist(
        authState: AuthState.Authenticated,
        playlistId: String,
        tracks: List<SoundcloudTrack>): Boolean {
        // An empty list counts as success without any request.
        if (tracks.isEmpty()) return true

        // Verify playlist belongs to user
        val userPlaylists = fetchAll(authState)
        // Ids are compared as strings, so e.g. "042" matches no playlist and gives false. Because
        // a match is required, the toLong below always parses. fetchAll and fetchPlaylist run
        // outside the try, so their failures propagate instead of giving false.
        if (userPlaylists.none { it.id.toString() == playlistId }) return false

        // The first 100 new tracks are appended after the playlist's existing tracks, each as its
        // own URN object, since the PUT replaces the whole list.
        val existingIds = fetchPlaylist(playlistId.toLong(), authState.accessToken).tracks.map { it.id }
        // Example: a playlist holding [1, 2] and 150 new tracks is written as [1, 2] plus the
        // first 100 new ids, 102 in all; duplicates are kept.
        val trackIds = existingIds + tracks.take(100).map { it.id }
        val addTracksUrl = "$PLAYLISTS_URL/$playlistId"
        val body = buildJsonObject {
            putJsonObject("playlist") {
                put("tracks", buildJsonArray {
                    for (id in trackIds) addJsonObject {
                        put("urn", "soundcloud:tracks:$id")
                    }
                })
            }
        }

        return try {
            // The PUT runs on Dispatchers.IO and only its status is kept; any 2xx means success.
            val statusCode = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                apiClient.fetchWithRetry<HttpResponse>(addTracksUrl) {
                    configureJsonPut(authState.accessToken, body)
                }.status
            }
            statusCode.isSuccess()
        } catch (e: CancellationException) {
            // Never swallow structured-concurrency cancellation.
            throw e
        } catch (e: Exception) {
            logger.error("SoundcloudApi", "Error adding tracks to playlist $playlistId: ${e.message}", e)
            false
        }
    }

    /**
     * isPublic true sends sharing public. The body goes as a JSON string with a Bearer header from
     * bearerAuth, and failures pass through rethrowFailure, then are logged and become null.
     */
    suspend fun createPlaylistSuspend(
        title: String,
        isPublic: Boolean,
        trackIds: List<Long>,
        authState: AuthState.Authenticated): SoundcloudPlaylist? {

        val accessToken = authState.accessToken
        val url = "https://api.soundcloud.com/playlists"

        return try {
            val body = buildJsonObject {
                putJsonObject("playlist") {
                    put("title", title)
                    put("sharing", if (isPublic) "public" else "private")
                    putJsonArray("tracks") {
                        trackIds.forEach { id ->
                            addJsonObject {
                                put("urn", "soundcloud:tracks:$id")
                            }
                        }
                    }
                }
            }

            apiClient.fetchWithRetry<SoundcloudPlaylist?>(url) {
                method = HttpMethod.Post
                bearerAuth(accessToken)
                contentType(ContentType.Application.Json)
                setBody(body.toString())
            }
        } catch (e: Exception) {
            e.rethrowFailure()
            logger.error("SoundcloudApi", "Error creating playlist: ${e.message}", e)
            null
        }
    }

    /**
     * True means fetchWithRetry returned without throwing; the response is decoded as Unit and not
     * checked further. The cast sits outside the try, so a non-Authenticated state throws.
     */
    suspend fun deletePlaylist(auth: AuthState, playlistId: Long): Boolean = run {
        val token = (auth as AuthState.Authenticated).accessToken
        val url = "https://api.soundcloud.com/playlists/$playlistId"
        try {
            val configureRequest: HttpRequestBuilder.() -> Unit = {
                method = HttpMethod.Delete
                header(HttpHeaders.Authorization, "OAuth $token")
            }
            // The response body carries no payload; it is only decoded as Unit.
            apiClient.fetchWithRetry<Unit>(url, configure = configureRequest)
            true
        } catch (e: Exception) {
            e.rethrowFailure()
            logger.error("SoundcloudApi", "Error deleting playlist: ${e.message}", e)
            false
        }
    }

    /**
     * Fetch all liked tracks for the authenticated user.
     * @throws Exception if the network request fails
     */
    suspend fun fetchLikes(auth: AuthState): List<SoundcloudLike> {
        // Starts at the first likes page and follows next_href; a null next_href ends the loop.
        val token = (auth as AuthState.Authenticated).accessToken
        val all = mutableListOf<SoundcloudLike>()
        var nextUrl: String? = "https://api.soundcloud.com/me/likes/tracks"

        while (nextUrl != null) {
            val url: String = nextUrl
            // PagedRequestConfigurer(token) configures each page request, and the body is read as
            // text and decoded with the explicit paged serializer.
            val response: SoundcloudPagedResponse<SoundcloudLike> = apiClient.fetchWithRetry<HttpResponse>(
                url = url,
                configure = PagedRequestConfigurer(token),
            ).bodyAsText().let { body ->
                    apiClient.json.decodeFromString(
                        SoundcloudPagedResponse.serializer(SoundcloudLike.serializer()),
                        body,
                    )
                }

            // Pages are appended in order; if any page fails, the exception propagates and the
            // likes already collected are dropped.
            all.addAll(response.collection)
            nextUrl = response.next_href
        }

        return all
    }

    /**
     * A non-Authenticated state gives null without a request; otherwise the lambda is built and
     * run at once, sending a Bearer header, and failures pass rethrowFailure before being logged
     * as null.
     */
    private suspend fun fetchMe(authState: AuthState): SoundcloudMe? {
        if (authState !is AuthState.Authenticated) return null
        val request: suspend () -> SoundcloudMe? = {
            val accessToken = authState.accessToken
            try {
                // Retries transient failures and rate limits before giving up
                apiClient.fetchWithRetry<SoundcloudMe?>("https://api.soundcloud.com/me") {
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                    header("Accept", "application/json")
                }
            } catch (e: Exception) {
                e.rethrowFailure()
                logger.error("SoundcloudApi", "Error getting user: ${e.message}", e)
                null
            }
        }
        return request()
    }

    /**
     * Loads the profile for a given auth state through the source's apiClient and logger; the cast
     * in fetch sits outside its try, so a non-Authenticated state throws instead of giving null.
     */
    class MeFetcher(
        private val authState: AuthState,
        private val source: SoundcloudSource
    ) {

        /** Loads the signed-in user's profile; logs and returns null when the request fails. */
        suspend fun fetch(): SoundcloudMe? {
            val accessToken = (authState as AuthState.Authenticated).accessToken
            return try {
                source.apiClient.fetchWithRetry<SoundcloudMe?>(
                    url = "https://api.soundcloud.com/me",
                    configure = AuthHeaderSetter(accessToken),
                )
            } catch (exception: Exception) {
                exception.rethrowFailure()
                source.logger.error(
                    "SoundcloudApi",
                    "Error getting user: ${exception.message}",
                    exception
                )
                null
            }
        }
    }

    /**
     * A function object of type (HttpRequestBuilder) -> Unit, which Kotlin accepts where
     * HttpRequestBuilder.() -> Unit is expected; it adds an OAuth Authorization header to each
     * request it configures.
     */
    private class AuthHeaderSetter(private val accessToken: String) :
        (HttpRequestBuilder) -> Unit {
        override fun invoke(builder: HttpRequestBuilder) {
            builder.header("Authorization", "OAuth $accessToken")
        }
    }

    /**
     * Reads every page of the user's playlists with its own loop of up to 3 attempts per page,
     * sending the token through bearerAuth. The first URL sets linked_partitioning=true, and later
     * URLs are taken from next_href as given.
     */
    suspend fun fetchAll(auth: AuthState): List<SoundcloudPlaylist> {
        val accessToken = (auth as AuthState.Authenticated).accessToken
        val results = mutableListOf<SoundcloudPlaylist>()
        var nextUrl: String? = "https://api.soundcloud.com/me/playlists?linked_partitioning=true"

        // Follow next_href until the last page.
        while (nextUrl != null) {
            val configure: HttpRequestBuilder.() -> Unit = { bearerAuth(accessToken) }
            val url: String = nextUrl
            val maxAttempts = 3
            val retryOnRateLimit = true
            val response: SoundcloudPagedResponse<SoundcloudPlaylist> = run fetch@{
                var lastError: Exception? = null
                for (attempt in 0 until maxAttempts) {
                    try {
                        // Uses the underlying httpClient directly, so non-2xx responses that come
                        // back are handled by the status check below.
                        val httpResponse = apiClient.httpClient.request(url, configure)
                        if (!httpResponse.status.isSuccess()) {
                            val bodyText = runCatching { httpResponse.bodyAsText() }
                                .getOrDefault("<failed to read body>")
                            apiClient.logger.warn(
                                "FetchWithRetry",
                                ApiClient.NonSuccessLogAction(attempt, url, httpResponse, bodyText),
                            )
                            // shouldRetry decides from the status, URL and Retry-After header. On
                            // yes the page is requested again after backoffDelay(attempt); on the
                            // last attempt that wait ends the loop instead.
                            if (apiClient.shouldRetry(httpResponse.status, url, httpResponse.headers["Retry-After"])) {
                                delay(apiClient.backoffDelay(attempt))
                                continue
                            }
                        }
                        // A status that is not retried still has its body decoded.
                        return@fetch apiClient.json.decodeFromString<SoundcloudPagedResponse<SoundcloudPlaylist>>(
                            httpResponse.bodyAsText()
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        val error = t.toException()
                        if (error.isRetryable()) {
                            throw error
                        }
                        // A rate limit waits retryAfterMs and tries again, except on the third
                        // attempt, where it is thrown.
                        if (error is RateLimitedException) {
                            lastError = error
                            if (retryOnRateLimit && attempt != maxAttempts - 1) {
                                delay(error.retryAfterMs)
                                continue
                            }
                            throw error
                        }
                        apiClient.logger.warn("FetchWithRetry", ApiClient.FailureLogAction(attempt, error))
                        lastError = error
                        // Any other error backs off on attempts 0 and 1 and is thrown on attempt
                        // 2.
                        if (attempt == maxAttempts - 1) {
                            throw error
                        }
                        delay(apiClient.backoffDelay(attempt))
                    }
                }
                // Reached only when the last attempt ended in a retried status. lastError holds
                // the latest exception if any attempt threw, so three retried 503s in a row throw
                // "Request failed after 3 attempts".
                throw lastError ?: Exception("Request failed after $maxAttempts attempts")
            }
            // Pages are appended in order; a failure on any page throws, and the pages already
            // read are dropped.
            results.addAll(response.collection)
            nextUrl = response.next_href
        }

        return results
    }
}

/**
 * TRACKS_URL, PLAYLISTS_URL and SRS_BASE_URL derive from this, but many requests above spell the
 * host out in full, so changing it does not move them.
 */
private const val BASE_URL = "https://api.soundcloud.com"

private const val TRACKS_URL = "$BASE_URL/tracks"

private const val PLAYLISTS_URL = "$BASE_URL/playlists"

// The track-resolution (SRS) host is named nowhere in the tree; its queries go to the API host.
private const val SRS_BASE_URL = BASE_URL
