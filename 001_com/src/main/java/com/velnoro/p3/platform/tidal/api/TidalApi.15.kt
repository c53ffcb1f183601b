package com.velnoro.p3.platform.tidal.api

import com.velnoro.djlibrary.domain.core.Settings
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger
import com.velnoro.network.ApiClient
import com.velnoro.network.FatalApiException
import com.velnoro.network.RateLimitException
import com.velnoro.network.RetryPolicy
import com.velnoro.network.toException
import com.velnoro.music.platform.PlatformApi
import com.velnoro.music.platform.PlatformContext
import com.velnoro.music.platform.PlatformCredentials
import com.velnoro.music.platform.SearchMatch
import com.velnoro.music.platform.SearchResult
import com.velnoro.p3.platform.tidal.models.TidalJsonApiListDocument
import com.velnoro.p3.platform.tidal.models.TidalJsonApiResource
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlin.coroutines.cancellation.CancellationException

/**
 * TIDAL platform client. The track search runs the search request with retries, maps the
 * included resources to tracks and returns them as search matches.
 */
class TidalApi(
    private val settings: Settings,
    private val logger: Logger,
    private val context: PlatformContext,
    private val apiClient: ApiClient,
    private val json: Json
) : PlatformApi {
    override val sourceType = SourceType.TIDAL

    override suspend fun search(credentials: PlatformCredentials, query: String): SearchResult {
        return runWithAuth { accessToken ->
            val url = "https://openapi.tidal.com/v2/searchResults"
            try {
                val client = apiClient
                val maxAttempts = 3
                val retryOnRateLimit = true
                var lastError: Exception? = null
                var document: TidalJsonApiListDocument<TidalJsonApiResource>? = null
                // attempt runs 0, 1, 2, giving three tries in total.
                for (attempt in 0 until maxAttempts) {
                    try {
                        val response = client.httpClient.get(url) {
                            addAuthHeader(accessToken, this)
                            parameter("filter[query]", query)
                            parameter("countryCode", readBaseUrl())
                            parameter("include", "tracks,tracks.artists,tracks.albums,tracks.albums.coverArt,tracks.usageRules")
                        }
                        if (!response.status.isSuccess()) {
                            // If the body can't be read, a placeholder is logged so the warning
                            // itself cannot throw.
                            val errorBody = runCatching { response.bodyAsText() }
                                .getOrDefault("<failed to read body>")
                            client.logger.warn("FetchWithRetry") {
                                "Attempt ${attempt + 1} for $url returned ${response.status}: $errorBody"
                            }
                            if (client.shouldRetry(response.status, url, response.headers["Retry-After"])) {
                                // attempt is zero-based, so the first retry uses retryDelay(0).
                                delay(client.retryDelay(attempt))
                                continue
                            }
                        }
                        // Non-retryable error responses are still read and parsed like successful ones.
                        val raw = response.bodyAsText()
                        document = client.json.decodeFromString(
                            TidalJsonApiListDocument.serializer(TidalJsonApiResource.serializer()),
                            raw
                        )
                        break
                    } catch (e: CancellationException) {
                        throw e
                    } catch (throwable: Throwable) {
                        val error = toException(throwable)
                        // Non-retryable errors skip the remaining attempts. The outer catch then
                        // turns them into an empty result unless they are FatalApiException.
                        if (RetryPolicy.isNonRetryable(error)) throw error
                        if (error is RateLimitException) {
                            lastError = error
                            // A rate limit waits for the server-supplied retryAfterMillis rather
                            // than the attempt backoff. On the third attempt it is rethrown
                            // instead.
                            if (retryOnRateLimit && attempt != maxAttempts - 1) {
                                delay(error.retryAfterMillis)
                                continue
                            }
                            throw error
                        }
                        client.logger.warn("FetchWithRetry") {
                            "Attempt ${attempt + 1} failed: ${error.message}"
                        }
                        lastError = error
                        if (attempt == maxAttempts - 1) throw error
                        delay(client.retryDelay(attempt))
                    }
                }
                // document stays null only if every attempt ended with a retried HTTP status.
                // Those retries never set lastError, so the generic exception is thrown in that
                // case.
                val doc = document ?: throw (lastError ?: Exception("Request failed after $maxAttempts attempts"))

                // Only the first data resource's tracks relationship is read, capped at ten ids in
                // their original order.
                val trackIds = (doc.data.firstOrNull()?.let { relationshipIds(it, "tracks") } ?: emptyList())
                    .take(10)
                if (trackIds.isEmpty()) {
                    return@runWithAuth SearchResult()
                }
                val resources = buildResourceIndex(emptyList(), doc.included)
                val includedTracks = trackIds.map { id ->
                    resources["${id.type}:${id.id}"]?.let { parseTrack(it, resources) }
                }
                // includedTracks has one entry per trackIds entry, so the indexes line up.
                // distinct avoids fetching a repeated id twice.
                val missingIds = trackIds.mapIndexedNotNull { index, id ->
                    if (includedTracks[index] == null) id.id else null
                }.distinct()
                if (missingIds.isNotEmpty()) {
                    // Debug message only; it is not emitted.
                    val message = "Hydrating ${missingIds.size} search track(s) missing from include"
                }
                val fetchedById = fetchTracksByIds(accessToken, missingIds).associateBy { it.id }
                // Result order follows trackIds. An id that is neither included nor fetched is
                // dropped.
                val tracks = trackIds.mapIndexedNotNull { index, id ->
                    includedTracks[index] ?: fetchedById[id.id]
                }
                // Only tracks explicitly marked streamable = false are removed. A null flag is
                // kept.
                val matches = tracks
                    .filter { it.streamable != false }
                    .map { track ->
                        SearchMatch.Tidal(
                            track.id,
                            track.album?.cover,
                            SearchMatch.MatchInfo(
                                track.title,
                                artistNames(track),
                                track.duration?.toLong(),
                                track.album?.title,
                                track.isrc,
                                track.album?.releaseDate
                            )
                        )
                    }
                SearchResult(matches)
            } catch (e: Exception) {
                // CancellationException is an Exception, so it must be rethrown here or cancelling
                // the coroutine would yield an empty result.
                if (e is CancellationException) throw e
                if (e is FatalApiException) throw e
                logger.error("TidalApi", "Error searching tracks: ${e.message}", e)
                SearchResult()
            }
        }
    }
}
