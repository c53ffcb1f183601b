package com.velnoro.p3.platform.youtube.api

import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.UnauthorizedException
import com.velnoro.p3.logging.Logger2
import com.velnoro.music.platform.AuthState
import com.velnoro.music.platform.SearchProvider
import com.velnoro.platform.spotify.api.AuthApiUtils
import com.velnoro.network.rethrowFailure
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import com.velnoro.network.rethrowIfCancellation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import io.ktor.http.HeadersBuilder
import io.ktor.http.encodeURLParameter
import com.velnoro.music.platform.ProviderSearchResponse
import com.velnoro.music.platform.TrackSearchInput
import com.velnoro.music.platform.SearchMatch
import com.velnoro.p3.platform.youtube.parsing.VideoDescriptionParser
import com.velnoro.p3.platform.youtube.parsing.VideoTitleParser

import com.velnoro.network.NotFoundException

import com.velnoro.network.RateLimitedException
import com.velnoro.network.isRetryable
import com.velnoro.network.toException
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import com.velnoro.music.platform.ReadCompleteness.checkFullyRead
import kotlinx.serialization.json.putJsonObject
import io.ktor.client.call.body

/**
 * SearchProvider for YouTube that calls the API only with a token from YouTubeAuthApi.
 * YouTube API client implementation using Ktor HTTP client.
 * Handles authenticated calls to the YouTube Data API v3.
 * YouTube Data API v3 implementation.
 */
class YouTubeApi(
  private val networkClient: RetryingHttpClient,
  private val auth: YouTubeAuthApi,
  private val settings: SourceRepository,
  internal val logger: Logger2 = Logger2.create(),
) : SearchProvider {
  override val sourceType: SourceType = SourceType.YouTube

  internal val httpClient: RetryingHttpClient get() = networkClient

  override suspend fun isAvailable(): Boolean {
    if (auth.state.value !is AuthState.Authenticated) return false
    val youtubeSource = settings.getByType(SourceType.YouTube)
    // Available only when authenticated and at least one YouTube source is Active; no sources
    // means false.
    return youtubeSource.any { it.status == SourceStatus.Active }
  }

  // Runs the block with the access token, refreshing it first when it expires within a minute,
  // and once more after an UnauthorizedException before retrying the block.
  private suspend fun <T> execute(block: suspend (String) -> T): T {
    val authState = auth.state.value
    if (authState !is AuthState.Authenticated) {
      throw IllegalStateException("User not authenticated")
    }
    var token = authState.accessToken

    // Without a refresh token, a near-expiry token is still used as is.
    if (authState.expiresAt < AuthApiUtils.nowMillis() + 60_000 && authState.refreshToken != null) {
      auth.refreshToken(authState.refreshToken!!)
      // The new token is read back from auth.state; losing authentication here aborts before the
      // block runs.
      val refreshedState = auth.state.value
      if (refreshedState !is AuthState.Authenticated) {
        throw UnauthorizedException("Authentication lost after token refresh")
      }
      token = refreshedState.accessToken
    }

    return try {
      block(token)
    } catch (e: UnauthorizedException) {
      val currentState = auth.state.value
      if (currentState !is AuthState.Authenticated || currentState.refreshToken == null) {
        throw e
      }
      auth.refreshToken(currentState.refreshToken!!)
      val refreshedState = auth.state.value
      if (refreshedState is AuthState.Authenticated) {
        // The block runs at most twice; a second UnauthorizedException propagates.
        block(refreshedState.accessToken)
      } else {
        throw e
      }
    }
  }


    /**
     * Adds a video to a YouTube playlist via the YouTube Data API v3. For the "LL"
     * playlist the video is rated as "like" instead.
     */
    private suspend fun execute(playlistId: String, videoId: String, accessToken: String): YouTubeAddedVideo {
        // "LL" is not inserted as a playlist item; the video is rated instead.
        if (playlistId == "LL") {
            sendRating(videoId, "like", accessToken)
            // A rating creates no playlist item, so there is no item id or publish time to return.
            return YouTubeAddedVideo(videoId = videoId, playlistItemId = null, addedAt = null)
        }
        val url = "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet"
        return try {
            // Produces
            // {"snippet":{"playlistId":…,"resourceId":{"kind":"youtube#video","videoId":…}}}.
            val requestBody = buildJsonObject {
                put("snippet", buildJsonObject {
                    put("playlistId", playlistId)
                    put("resourceId", buildJsonObject {
                        put("kind", "youtube#video")
                        put("videoId", videoId)
                    })
                })
            }

            val response = httpClient.fetchWithRetry<YouTubePlaylistItemInsertResponse>(url) {
                method = HttpMethod.Post
                headers {
                    append(HttpHeaders.Authorization, "Bearer $accessToken")
                    append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                }
                setBody(requestBody.toString())
            }
            // publishedAt stays null when the response carries no snippet.
            YouTubeAddedVideo(
                videoId = videoId,
                playlistItemId = response.id,
                addedAt = response.snippet?.publishedAt,
            )
        } catch (e: Exception) {
            // rethrowFailure runs before logging and wrapping, so any exception it throws escapes
            // unlogged and keeps its own type.
            e.rethrowFailure()
            logger.error("YouTubeApi", "Error adding item to playlist $playlistId: ${e.message}", e)
            // The original exception is kept as the cause.
            throw Exception("Failed to add item to playlist $playlistId: ${e.message}", e)
        }
    }

    // Removes an item from a playlist using the given access token
    internal inner class RemovePlaylistItem(
        private val playlistId: String,
        private val itemId: String
    ){
        suspend fun runSuspend(accessToken: String) {
            // Only itemId identifies the item to delete; playlistId appears only in the error
            // messages.
            val url = "https://www.googleapis.com/youtube/v3/playlistItems?id=$itemId"
            try {
                val response: HttpResponse = httpClient.fetchWithRetry(url) {
                    method = HttpMethod.Delete
                    headers {
                        append("Authorization", "Bearer $accessToken")
                    }
                }
                // This throw is inside the try, so the catch below also logs and wraps it.
                if (!response.status.isSuccess()) {
                    throw Exception("Failed to remove item $itemId from playlist $playlistId: ${response.status}")
                }
            } catch (e: Exception) {
                // Runs before logging and wrapping, so cancellation is dealt with before the catch
                // treats it as an ordinary failure.
                e.rethrowIfCancellation()
                logger.errorWithThrowable("YouTubeApi", "Error removing item $itemId from playlist $playlistId: ${e.message}", e)
                throw Exception("Failed to remove item $itemId from playlist $playlistId: ${e.message}", e)
            }
        }
    }


    /**
     * Searches for videos matching a query.
     *
     * @param query The search query
     * @param maxResults Maximum number of results
     * @param accessToken OAuth2 access token
     * @return List of sanitized search results, or an empty list if the search fails
     */
    suspend fun searchVideos(
        query: String,
        maxResults: Int,
        accessToken: String,
    ): List<YouTubeSearchResult> {
        return SearchVideos(query, maxResults).search(accessToken)
    }

    private inner class SearchVideos(
        private val query: String,
        private val maxResults: Int,
    ) {
        suspend fun search(accessToken: String): List<YouTubeSearchResult> {
            return try {
                val url =
                    buildString {
                        append("https://www.googleapis.com/youtube/v3/search")
                        append("?part=snippet")
                        append("&q=")
                        // Encoding keeps query text from splitting the URL, so "rock & roll"
                        // arrives as one q value instead of starting a new parameter at "&".
                        append(query.encodeURLParameter())
                        append("&type=video")
                        append("&videoCategoryId=10")
                        append("&maxResults=$maxResults")
                    }

                // Retries, backoff and response decoding are handled by the network client
                val searchResponse =
                    httpClient.fetchWithRetry<YouTubeSearchResponse>(url) {
                        configureRequest(accessToken)
                    }
                // Each item is sanitized one-to-one, so the result has exactly as many entries as
                // the response.
                searchResponse.items.map {
                    YouTubeSearchSanitizer.sanitize(it)
                }
            } catch (e: Exception) {
                // Runs before logging, so any exception it rethrows skips both the log line and
                // the empty-list fallback.
                e.rethrowFailure()
                logger.errorWithThrowable("YouTubeApi", "Error searching for '$query': ${e.message}", e)
                // Callers cannot tell a failed search from one with no matches; both yield an
                // empty list.
                emptyList()
            }
        }

        private fun HeadersBuilder.addAuthHeader(accessToken: String) {
            // OAuth2 bearer scheme: the raw token follows "Bearer ".
            append("Authorization", "Bearer $accessToken")
        }

        private fun HttpRequestBuilder.configureRequest(accessToken: String) {
            headers {
                addAuthHeader(accessToken)
            }
        }
    }

    internal suspend fun getChannel(): Channel? {
        return execute { token ->
            try {
                // Retries, reads the body and decodes it inside the client's retry loop
                val channelResponse = httpClient.fetchWithRetry<ChannelListResponse>("https://www.googleapis.com/youtube/v3/channels?part=snippet&mine=true") {
                    headers {
                        append("Authorization", "Bearer $token")
                    }
                }
                // Only the first listed channel is used, and the result is null when the response
                // lists none.
                channelResponse.items.firstOrNull()
            } catch (e: Exception) {
                // This runs before logging, so anything it rethrows skips both the log and the
                // wrapping below.
                e.rethrowFailure()
                logger.errorWithThrowable(TAG, "Error getting current user channel: ${e.message}", e)
                // Other failures are rethrown wrapped, with the original exception kept as the
                // cause.
                throw Exception("Failed to get current user channel: ${e.message}", e)
            }
        }
    }

    override suspend fun search(
        input: TrackSearchInput,
        query: String
    ): ProviderSearchResponse {
        val response = fetchSearchResults(query, SEARCH_MAX_RESULTS)
        val searchMatches = response.mapNotNull { searchResult ->
            val id = searchResult.id.videoId
            val title = searchResult.snippet?.title
            val channel = searchResult.snippet?.channelTitle
            val description = searchResult.snippet?.description

            // Parse credits metadata from title/description/channel.
            val parsed = if (title != null && channel != null) {
                // Try description parsing first, then fall back to title and channel
                VideoDescriptionParser.parseDescriptionCredits(id, title, channel, description)
                    ?: VideoTitleParser.parseTitleAndChannel(id, title, channel)
            } else null
            
            val url = "https://www.youtube.com/watch?v=$id"
            val thumbnail = searchResult.snippet?.thumbnails?.bestUrl

            SearchMatch.YouTubeMatch(
                url = url,
                thumbnailUrl = thumbnail,
                matchInfo = SearchMatch.MatchInfo(
                    title = parsed?.trackName ?: title,
                    artist = parsed?.artist ?: channel,
                    null,
                    parsed?.albumTitle
                )
            )
        }

        return ProviderSearchResponse(searchMatches)
    }

    suspend fun getVideoDuration(videoId: String): Int? {
        return execute { token ->
            try {
                val videos = getVideos(listOf(videoId), token)
                // Only the first returned item is read; a missing item, contentDetails or duration
                // all give null.
                videos.firstOrNull()?.contentDetails?.duration?.let {
                    YouTubeDurationParser.parseDuration(it)
                }
            } catch (e: Exception) {
                // Only exceptions that rethrowFailure lets through reach the log below, and they
                // make the duration null instead of propagating.
                e.rethrowFailure()
                logger.errorWithThrowable(
                    TAG,
                    "Error getting duration for video $videoId: ${e.message}",
                    e
                )
                null
            }
        }
    }

    private suspend fun fetchSearchResults(query: String, maxResults: Int): List<YouTubeSearchResult> =
        execute(SearchVideos(query, maxResults)::search)

    /**
     * Gets a specific playlist by ID
     */
    suspend fun fetchPlaylist(playlistId: String): YouTubePlaylist {
        return execute { accessToken -> fetchPlaylistById(playlistId, accessToken) }
    }

    private suspend fun fetchPlaylistById(playlistId: String, accessToken: String): YouTubePlaylist {
        return PlaylistFetchLambda(playlistId, this)(accessToken)
            ?: throw YouTubeApiException("YouTube playlist $playlistId was not found")
    }

    /**
     * Gets the user's YouTube playlists (requires OAuth2), following nextPageToken
     * until all pages are read.
     */
    suspend fun fetchPlaylists(): List<YouTubePlaylist> {
        // A NotFoundException from any page or from the Liked Videos lookup is reported as a
        // missing channel. Other exceptions are logged and wrapped with the cause kept.
        return execute { accessToken ->
            try {
                val allPlaylists = mutableListOf<YouTubePlaylist>()
                var nextPageToken: String? = null

                do {
                    val url = buildString {
                        append("$BASE_URL/playlists")
                        append("?part=snippet,contentDetails,status")
                        append("&mine=true")
                        // 50 is the page size, so 120 playlists take three requests.
                        append("&maxResults=50")
                        // The first request has no pageToken. Each later request passes the token
                        // from the previous response.
                        nextPageToken?.let { append("&pageToken=$it") }
                    }

                    val jsonResponse = networkClient.fetchRawJson(
                        url = url,
                        configure = { headers { append("Authorization", "Bearer $accessToken") } }
                    )

                    val response = networkClient.json.decodeFromString<YouTubePlaylistsResponse>(jsonResponse)
                    allPlaylists.addAll(response.items)
                    nextPageToken = response.nextPageToken

                    // Short pause before requesting the next page
                    if (nextPageToken != null) {
                        kotlinx.coroutines.delay(200)
                    }
                } while (nextPageToken != null)

                // Append the Liked Videos playlist
                val likedVideosPlaylist = fetchLikedVideosPlaylist(accessToken)
                // The lambda's result is a new list with Liked Videos always placed last.
                allPlaylists + listOf(likedVideosPlaylist)

            } catch (e: NotFoundException) {
                // Not found: the user has no YouTube channel
                throw YouTubeApiException("You don't have a YouTube channel. Please create one at https://www.youtube.com/feed/you and try again.")
            } catch (e: Exception) {
                // This runs before logging, so anything it throws skips both the log and the
                // wrapping below.
                e.rethrowFailure()
                logger.errorWithThrowable("YouTubeApi", "Error getting user playlists: ${e.message}", e)
                throw Exception("Failed to get user playlists: ${e.message}", e)
            }
        }
    }

    // Fetches the "Liked" playlist (id LL); any failure falls back to the locally built one.
    internal suspend fun fetchLikedVideosPlaylist(
        authToken: String
    ): YouTubePlaylist {
        return try {
            val url =
                "https://www.googleapis.com/youtube/v3/playlists?part=snippet,contentDetails,status&id=LL"
            val response = fetchWithRetry(url, authToken)
            // An empty items list also falls back to the built playlist.
            response.items.firstOrNull()?.let { normalizePlaylist(it) } ?: buildLikedPlaylist()
        } catch (e: Exception) {
            // Exceptions that rethrowFailure rethrows escape here; every other failure is logged
            // and answered with the locally built playlist.
            e.rethrowFailure()
            logger.warn("YouTubeApi") { describeFetchError(e) }
            buildLikedPlaylist()
        }
    }

    private suspend fun fetchWithRetry(
        url: String,
        authToken: String
    ): YouTubePlaylistsResponse {
        var lastError: Exception? = null
        repeat(MAX_RETRY_ATTEMPTS) { attempt ->
            try {
                val response = networkClient.client.request(url) {
                    applyAuthorization(authToken, this)
                }
                if (!response.status.isSuccess()) {
                    // A failure to read the body must not abort the attempt, so a placeholder is
                    // logged instead.
                    val bodyText = runCatching { response.bodyAsText() }
                        .getOrDefault("<failed to read body>")

                    networkClient.config.warn("FetchWithRetry") {
                        "Attempt ${attempt + 1} failed with ${response.status} for $url: $bodyText"
                    }

                    val retryAfterSeconds = response.headers["Retry-After"]
                    // A true result means the status is worth retrying: back off, then start the
                    // next attempt. The header value is null when it is absent.
                    if (networkClient.checkStatus(response.status, url, retryAfterSeconds)) {
                        delay(networkClient.backoffDelay(attempt))
                        return@repeat
                    }
                }

                // A non-retryable status that did not throw still has its body decoded.
                val body = response.bodyAsText()
                return networkClient.json
                    .decodeFromString(YouTubePlaylistsResponse.serializer(), body)
            } catch (e: CancellationException) {
                // Rethrown first so that cancellation is not caught by the Throwable branch and
                // retried.
                throw e
            } catch (e: Throwable) {
                val asException = e.toException()
                if (asException.isRetryable()) {
                    throw asException
                }

                // Waits the server-given retryAfterMs instead of the backoff; the last attempt
                // throws instead of waiting.
                if (asException is RateLimitedException) {
                    lastError = asException
                    if (attempt != MAX_RETRY_ATTEMPTS - 1) {
                        delay(asException.retryAfterMs)
                        return@repeat
                    }
                    throw asException
                }

                networkClient.config.warn("FetchWithRetry") {
                    "Attempt ${attempt + 1} failed: ${asException.message}"
                }
                lastError = asException
                if (attempt == MAX_RETRY_ATTEMPTS - 1) {
                    throw asException
                }

                delay(networkClient.backoffDelay(attempt))
            }
        }

        // Reached only if every attempt retried. lastError stays null when all of them retried on
        // status, so the generic exception is thrown.
        throw lastError ?: Exception("Request failed after $MAX_RETRY_ATTEMPTS attempts")
    }


    private fun describeFetchError(e: Exception): String =
        "Couldn't fetch the Liked Videos playlist, using a local one: ${e.message}"

    private fun buildLikedPlaylist(): YouTubePlaylist {
        // Built locally, not fetched: channel fields stay empty and itemCount is 0.
        return YouTubePlaylist(
            id = "LL", // YouTube's magic ID for Liked Videos playlist
            snippet = YouTubePlaylistSnippet(
                publishedAt = "",
                channelId = "",
                title = "Liked Videos",
                description = "Videos you've liked on YouTube",
                thumbnails = YouTubeThumbnails(),
                channelTitle = ""
            ),
            status = YouTubePlaylistStatus(
                privacyStatus = "private"
            ),
            contentDetails = YouTubeContentDetails(
                itemCount = 0
            )
        )
    }

    /**
     * Only the title changes; every other field is kept.
     */
    private fun normalizePlaylist(playlist: YouTubePlaylist): YouTubePlaylist {
        // Give the playlist the Liked Videos title
        return playlist.copy(
            snippet = playlist.snippet.copy(title = "Liked Videos")
        )
    }

    suspend fun getPlaylistItems(playlistId: String): YouTubePlaylistItemsFetchResult {
        // A new index on every call, so no video state carries over between calls.
        return fetchPlaylistItems(playlistId, YouTubeVideoIndex())
    }

    internal suspend fun fetchPlaylistItems(
        playlistId: String,
        index: YouTubeVideoIndex
    ): YouTubePlaylistItemsFetchResult {
        return try {
            execute { pageToken ->
                fetchPlaylistVideos(playlistId, pageToken, index)
            }
        } catch (e: Exception) {
            // Runs before logging, so any exception it throws skips the log and the wrapping
            // below.
            e.rethrowFailure()
            logger.errorWithThrowable("YouTubeApi", "Error getting items for playlist $playlistId: ${e.message}", e)
            // The original exception is kept as the cause, and the playlist ID goes into the
            // message.
            throw Exception("Failed to get items for playlist $playlistId: ${e.message}", e)
        }

    }

    private suspend fun fetchPlaylistVideos(playlistId: String, accessToken: String, videoIndex: YouTubeVideoIndex): YouTubePlaylistItemsFetchResult {
        val items = mutableListOf<YouTubePlaylistItem>()
        var pageToken: String? = null
        // Total item count the API reports, checked against the items read.
        var reportedTotal: Int? = null
        var truncated = false
        val isLikedPlaylist = playlistId == "LL"
        val endpoint = "https://www.googleapis.com/youtube/v3/playlistItems"

        do {
            // Held as a val so the catch block can resume from the token of the page that failed.
            val currentPageToken = pageToken
            val url = buildString {
                append(endpoint)
                append("?part=snippet,contentDetails")
                append("&playlistId=$playlistId")
                append("&maxResults=50")
                // The page token is URL-encoded before it goes into the query.
                pageToken?.let { append("&pageToken=${it.encodeURLParameter()}") }
            }

            try {
                val response = networkClient.fetchWithRetry<YouTubePlaylistItemsResponse>(
                    url = url,
                    maxAttempts = 3,
                    respectRateLimit = true,
                    configure = { applyAuthorization(accessToken, this) }
                )
                // Updated only when the response carries a total; a later page without one keeps
                // the earlier value.
                response.pageInfo?.totalResults?.let { reportedTotal = it }

                items.addAll(response.items)
                pageToken = response.nextPageToken
            } catch (e: NotFoundException) {
                // The liked playlist keeps what was already read and resumes from the failed page
                // with a separate fetch; the result is then marked as truncated.
                if (items.isEmpty() || !isLikedPlaylist) throw e
                if (currentPageToken != null) {
                    items.addAll(fetchPlaylistItems(accessToken, currentPageToken))
                }
                truncated = true
                logReportedTotal(items.size, reportedTotal)
                break
            }

            if (pageToken != null) {
                // Pauses between page requests only; no pause follows the last page.
                delay(200)
            }
        } while (pageToken != null)

        // Any other playlist is checked against its reported total, even when that total is null.
        if (!isLikedPlaylist) {  // The liked playlist is not checked against its reported total.
            checkFullyRead("YouTube playlist $playlistId", items.size, reportedTotal)
        }
        // An empty playlist returns here without any video lookup.
        if (items.isEmpty()) return YouTubePlaylistItemsFetchResult(emptyList(), truncated, reportedTotal)

        // Duplicates are removed so a video listed twice is looked up once.
        val videoIds = items.map { it.contentDetails.videoId }.distinct()

        // Only videos not yet in the index are fetched, then cached there.
        val missingIds = videoIds.filterNot { videoIndex.containsVideo(it) }
        val newVideos = getVideos(missingIds, accessToken)
        videoIndex.addVideos(missingIds, newVideos)

        // Items whose video the index does not return are dropped, so the result can be shorter
        // than the items read.
        return YouTubePlaylistItemsFetchResult(items.mapNotNull { item ->
            val video = videoIndex.getVideo(item.contentDetails.videoId)?.copy()
            video?.also {
                it.playlistItemId = item.id
                it.addedAt = item.snippet?.publishedAt
                it.position = item.snippet?.position
            }
        }, truncated, reportedTotal)
    }


    /**
     * Walks every page of the liked-videos playlist from startPageToken, or from the first page
     * when it is null, and returns the items in page order.
     */
    private suspend fun fetchPlaylistItems(
        accessToken: String?,
        startPageToken: String?
    ): List<YouTubePlaylistItem> {
        val allItems = mutableListOf<YouTubePlaylistItem>()
        var pageToken: String? = startPageToken
        val endpoint = "$BASE_URL/playlistItems"

        do {
            val url = buildString {
                append(endpoint)
                append("?part=$PLAYLIST_ITEMS_PARTS")
                append("&playlistId=$LIKED_PLAYLIST_ID")
                // Ten items per request, so 45 liked videos take five requests.
                append("&maxResults=10")
                // The token is opaque, so it is encoded to keep reserved characters from breaking
                // the query string.
                pageToken?.let { append("&pageToken=${it.encodeURLParameter()}") }
            }

            try {
                val response = networkClient.fetchWithRetry<YouTubePlaylistItemsResponse>(url) {
                    applyAuthorization(accessToken.orEmpty(), this)
                }
                allItems.addAll(response.items)
                // A null token marks the last page and ends the loop.
                pageToken = response.nextPageToken
            } catch (e: NotFoundException) {
                // Stop paging and keep the items fetched so far.
                break
            }
            if (pageToken != null) {
                // Pauses only between requests, never after the last page.
                delay(200)
            }
        } while (pageToken != null)

        if (allItems.isNotEmpty()) {
            logger.info("YouTubeApi") { describeRecoveredTail(allItems) }
        }
        return allItems
    }

    /**
     * Logs a warning about the fetched count, adding the total YouTube reported when it is known.
     */
    private fun logReportedTotal(reportedTotal: Int, actualTotal: Int?) {
        val actualHint = actualTotal?.let { " (YouTube reported $it total)" } ?: ""
        logger.warn("YouTubeApi") { describeTruncation(reportedTotal, actualHint) }
    }

    private fun describeRecoveredTail(items: List<YouTubePlaylistItem>): String =
        "Read ${items.size} liked video item(s) after a missing page"

    private fun describeTruncation(count: Int, actualHint: String): String =
        "YouTube playlist read stopped early after $count item(s)$actualHint"


    /**
     * Get detailed information about the specified YouTube videos.
     *
     * @param videoIds The list of video IDs to get information about
     * @param accessToken The access token
     * @return A list of YouTube videos with detailed information
     */
    private suspend fun getVideos(
        videoIds: List<String>,
        accessToken: String,
    ): List<YouTubeVideo> =
        try {
            // Returns without making any request.
            if (videoIds.isEmpty()) {
                return emptyList()
            }

            val allVideos = mutableListOf<YouTubeVideo>()
            val baseUrl = "https://www.googleapis.com/youtube/v3/videos"
            // Process in batches of 50
            val batches = videoIds.chunked(50)

            // Each batch is one request, so 120 IDs make three requests of 50, 50 and 20, and
            // results are appended in that order. A failure in any batch throws and discards
            // videos already collected.
            for (batch in batches) {
                val ids = batch.joinToString(",")
                val url = "$baseUrl?part=snippet,topicDetails,contentDetails&id=$ids"

                // Fetches, reads and decodes the response, retrying on failure
                val videosResponse: YouTubeVideosResponse =
                    networkClient.fetchWithRetry<YouTubeVideosResponse>(url) {
                        applyAuthorization(accessToken, this)
                    }

                allVideos.addAll(videosResponse.items)
            }

            allVideos
        } catch (e: Exception) {
            // Runs before logging, so if it throws, the error is neither logged nor wrapped.
            e.rethrowFailure()
            logger.errorWithThrowable("YouTubeApi", "Error getting videos: ${e.message}", e)
            throw Exception("Failed to get videos: ${e.message}", e)
        }


    suspend fun createPlaylist(title: String, description: String, privacyStatus: String): YouTubePlaylistCreationResponse? {
        // The part list must name every top-level section the body writes, here snippet and
        // status, or the API rejects or drops them.
        val url = "https://www.googleapis.com/youtube/v3/playlists?part=snippet,status"
        return execute { accessToken ->
            try {
                val body = buildJsonObject {
                    put("snippet", buildJsonObject {
                        put("title", title)
                        put("description", description)
                    })
                    put("status", buildJsonObject {
                        put("privacyStatus", privacyStatus)
                    })
                }
                networkClient.fetchWithRetry<YouTubePlaylistCreationResponse>(
                    url = url,
                    configure = {
                        method = HttpMethod.Post
                        headers {
                            // The token comes from execute for each call and is never stored here.
                            append(HttpHeaders.Authorization, "Bearer $accessToken")
                            append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                        }
                        setBody(body.toString())
                    }
                )
            } catch (e: Exception) {
                // Runs before logging, so any exception this rethrows leaves unlogged and
                // unwrapped; only what passes through it gets logged and wrapped.
                e.rethrowFailure()
                logger.errorWithThrowable(TAG, "Error creating playlist: ${e.message}", e)
                // The original exception stays attached as the cause, so callers still reach the
                // underlying HTTP or parse error.
                throw Exception("Failed to create playlist: ${e.message}", e)
            }
        }
    }


    /**
     * Updates an existing playlist with a new title, description, and privacy status.
     *
     * @param playlistId The YouTube playlist ID to update
     * @param title New playlist title (required)
     * @param description New playlist description (optional, omitted when null)
     * @param privacyStatus Playlist privacy status (optional, omitted when null)
     * @return YouTubePlaylistCreationResponse containing the updated playlist ID and details
     * @throws Exception if the API request fails
     */
    suspend fun updatePlaylist(
        playlistId: String,
        title: String,
        description: String?,
        privacyStatus: String?,
    ): YouTubePlaylistCreationResponse = execute { accessToken ->
        try {
            networkClient.fetchWithRetry<YouTubePlaylistCreationResponse>(
                url = "https://www.googleapis.com/youtube/v3/playlists?part=snippet,status",
                configure = {
                    method = HttpMethod.Put
                    headers {
                        append("Authorization", "Bearer $accessToken")
                        append("Content-Type", ContentType.Application.Json.toString())
                    }

                    val requestBody = buildJsonObject {
                        // The playlist to update is named by the id in the JSON body; the URL
                        // carries no playlist id.
                        put("id", playlistId)
                        putJsonObject("snippet") {
                            put("title", title)
                            // A null description leaves the key out of the snippet rather than
                            // sending a JSON null.
                            if (description != null) {
                                put("description", description)
                            }
                        }
                        // Only include status if privacyStatus is provided
                        if (privacyStatus != null) {
                            putJsonObject("status") {
                                put("privacyStatus", privacyStatus)
                            }
                        }
                    }

                    setBody(requestBody.toString())
                },
            )
        } catch (e: Exception) {
            // rethrowFailure runs before logging, so any exception it rethrows propagates as is,
            // without being logged or wrapped.
            e.rethrowFailure()
            logger.errorWithThrowable("YouTubeApi", "Error updating playlist: ${e.message}", e)
            // Everything else is logged once and rethrown as a generic Exception, with the
            // original kept as the cause.
            throw Exception("Failed to update playlist: ${e.message}", e)
        }
    }



    /**
     * Checks if a video is currently liked by the user.
     */
    suspend fun isVideoLiked(videoId: String): Boolean {
        return execute { authHeader ->
            try {
                val response = networkClient.fetchWithRetry<HttpResponse>("https://www.googleapis.com/youtube/v3/videos/getRating?id=$videoId") {
                    applyAuthorization(authHeader, this)
                }
                // A non-success status yields false without logging.
                if (!response.status.isSuccess()) return@execute false
                val rating = response.body<YouTubeVideoRatingResponse>().items.firstOrNull()?.rating
                // Only "like" counts; an empty item list gives null and so false.
                rating == "like"
            } catch (e: Exception) {
                // Runs before logging, so any exception it rethrows is neither logged nor turned
                // into false.
                e.rethrowFailure()
                logger.warn("YouTubeApi") { "Failed to check if video $videoId is liked: ${e.message}" }
                false // Default to false if we can't get the rating
            }
        }
    }

    suspend fun fetchVideo(playlistId: String, videoId: String): YouTubeAddedVideo {
        return execute { authHeader ->
            try {
                execute(playlistId, videoId, authHeader)
            } catch (e: Exception) {
                // Runs before logging, so any exception it rethrows skips the log and the
                // wrapping.
                e.rethrowFailure()
                logger.errorWithThrowable("YouTubeApi", "Error adding video $videoId: ${e.message}", e)
                throw Exception("Failed to add video $videoId: ${e.message}", e)
            }
        }
    }

    /** Removes one playlist entry, named by its playlist item id. */
    suspend fun removePlaylistItem(playlistId: String, itemId: String) {
        execute { accessToken -> RemovePlaylistItem(playlistId, itemId).runSuspend(accessToken) }
    }

    /** Deletes a playlist; false when YouTube answers with a non-success status. */
    suspend fun deletePlaylist(playlistId: String): Boolean =
        execute(DeletePlaylistRequest(playlistId, this)::runWithToken)

    suspend fun rateVideo(videoId: String, rating: String) {
        execute { authHeader ->
            sendRating(videoId, rating, authHeader)
        }
    }

    private suspend fun sendRating(videoId: String, rating: String, authHeader: String) {
        val url = "https://www.googleapis.com/youtube/v3/videos/rate?id=$videoId&rating=$rating"
        try {
            val response = networkClient.fetchWithRetry<HttpResponse>(url) {
                applyPostAuthorization(authHeader, this)
            }
            if (!response.status.isSuccess()) {
                throw Exception("Failed to rate video: ${response.status}")
            }
        } catch (e: Exception) {
            e.rethrowFailure()
            logger.errorWithThrowable("YouTubeApi", "Error rating video $videoId: ${e.message}", e)
            throw Exception("Failed to rate video $videoId: ${e.message}", e)
        }
    }

    /**
     * Adds the videos one by one; if a later one fails, the failure carries the videos already added.
     */
    suspend fun fetchItemsForIds(playlistId: String, allVideoIds: List<String>): List<YouTubeAddedVideo> {
        val addedVideos = mutableListOf<YouTubeAddedVideo>()

        try {
            allVideoIds.forEach { id ->
                val addedVideo = fetchVideo(playlistId, id)
                addedVideos.add(addedVideo)
                // Runs after every video, including the last, so ten ids spend about two seconds
                // in pauses.
                delay(200) // Pause between requests
            }
        } catch (e: Exception) {
            // Cancellation is always rethrown unchanged, and so is a failure on the first video,
            // since nothing was added yet. Any later failure is wrapped with a copy of the videos
            // already added.
            if (e !is CancellationException && addedVideos.isNotEmpty()) {
                throw PlaylistAddException(addedVideos.toList(), e)
            }
            throw e
        }

        return addedVideos
    }

    suspend fun addVideos(playlistId: String, videoIds: List<String>) {
        execute { authHeader ->
            videoIds.forEach { execute(playlistId, it, authHeader) }
        }
    }

    companion object {
        private const val TAG = "YouTubeApi"
        /**
         * Upper bound passed with each search request, so one search yields at most this many
         * matches.
         */
        private const val SEARCH_MAX_RESULTS = 10
        private const val BASE_URL = "https://www.googleapis.com/youtube/v3"
        internal const val MAX_RETRY_ATTEMPTS = 3
        private const val PLAYLIST_ITEMS_PARTS = "snippet,contentDetails"
        // "LL" is the implicit playlist ID for a user's Liked Videos
        private const val LIKED_PLAYLIST_ID = "LL"

        /**

         * The "Bearer " prefix is added here, so callers pass the bare token.
         */
        private fun applyAuthorization(authHeader: String, builder: HttpRequestBuilder) {
            builder.headers { append("Authorization", "Bearer $authHeader") }
        }

        /**
         * Sets POST as well as the header, because the rating endpoint is called with POST.
         */
        private fun applyPostAuthorization(authHeader: String, builder: HttpRequestBuilder) {
            builder.method = HttpMethod.Post
            builder.headers { append("Authorization", "Bearer $authHeader") }
        }
    }
}
