package com.velnoro.platform.spotify.api

import com.velnoro.djlibrary.domain.core.Logger
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.network.HttpStatusException
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.causeChain
import com.velnoro.music.platform.ProviderSearchResponse
import com.velnoro.music.platform.RateLimiter2
import com.velnoro.music.platform.SearchMatch
import com.velnoro.music.platform.SearchProvider
import com.velnoro.music.platform.SearchRequest
import com.velnoro.p3.platform.spotify.models.SpotifyApiAlbum
import com.velnoro.p3.platform.spotify.models.SpotifyApiTrack
import com.velnoro.p3.platform.spotify.models.SpotifyTrackItem
import com.velnoro.p3.platform.spotify.models.SpotifyUser
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import kotlin.time.Clock
import kotlinx.serialization.json.JsonArray

/**
 * SpotifyApi - makes the HTTP requests to the Spotify Web API
 * and delivers the parsed data back to the caller.
 */
open class SpotifyApi(
    private val httpClient: RetryingHttpClient,
    private val repository: Logger,
    private val config: RateLimiter2,
    private val clock: Clock,
    override val sourceType: SourceType
) : SearchProvider {

    private var cachedUser: Pair<String, SpotifyUser>? = null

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
        withFreshToken { token ->
            val body = ChangeDetailsRequest(name, description, isPublic, collaborative)
            val response = httpClient.put("https://api.spotify.com/v1/playlists/$playlistId") {
                headers { setBearerHeader(token) }
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            response.requirePayload()
            // Unit is the block's last expression, so the call yields nothing rather than the
            // checked payload.
            Unit
        }
    }

    override suspend fun search(deviceId: SearchRequest, query: String): ProviderSearchResponse {
        return withFreshToken { token ->
            val authorize: HttpRequestBuilder.() -> Unit = {
                headers { append(HttpHeaders.Authorization, "Bearer $token") }
            }

            // One search request; the market parameter is left out when null.
            suspend fun searchTracks(market: String?): SpotifySearchTrackResponse {
                // The query is percent-encoded so characters like spaces and '&' cannot split the
                // query string. For example, "a b&c" is sent as "a%20b%26c".
                val encodedQuery = query.encodeURLParameter()
                // With no market, the URL simply ends after limit=10.
                val marketParam = market?.let { "&market=$it" } ?: ""
                val url = "https://api.spotify.com/v1/search?q=$encodedQuery&type=track&limit=10$marketParam"
                return withRateLimitRetry {
                    // The block pairs the decoded response with its raw body text, and .first
                    // keeps only the decoded part.
                    val raw = httpClient.getText(url, { authorize() }, 3, false)
                    httpClient.json.decodeFromString<SpotifySearchTrackResponse>(raw) to raw
                }.first
            }

            // Once from_token has been refused, every later search goes straight to the request
            // without a market.
            val response = if (marketFromTokenDisabled) {
                searchTracks(null)
            } else {
                try {
                    searchTracks("from_token")
                } catch (e: Exception) {
                    // Only a rejected request falls back to searching without a market.
                    if (causeChain(e).none { it is HttpStatusException }) throw e
                    repository.warn("SpotifyApi") { "Spotify refused market=from_token; searching without it" }
                    // The flag is set only after the no-market search succeeds, so later searches
                    // skip from_token. If this retry also throws, the flag stays unset.
                    searchTracks(null).also { marketFromTokenDisabled = true }
                }
            }

            response.tracks.items.toProviderResponse()
        }
    }

    // ------------------------------------------------------------------
    // Generic Helpers
    // ------------------------------------------------------------------

    private fun rateLimitMessage(attempt: Int, maxRetries: Int, waitMillis: Long) =
        "429 rate limited (attempt ${attempt + 1}/$maxRetries). Global cooldown ${waitMillis}ms."

    private fun HeadersBuilder.setBearerHeader(token: String) {
        append(HttpHeaders.Authorization, "Bearer $token")
    }

    // ------------------------------------------------------------------
    // Internal data + helpers
    // ------------------------------------------------------------------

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
        // Only tracks explicitly marked is_playable=false are dropped. A null value counts as
        // playable.
        val matches = this
            .filter { it.is_playable != false }
            .map { track ->
                val bestImage = track.album.images.maxByOrNull { it.width * it.height }
                // Duration is truncated, not rounded: 215999 ms becomes 215 s. Null or blank
                // artist names are skipped and the rest are joined with ", ". A release date is
                // only read when the album is a SpotifyApiAlbum; otherwise it is null.
                SearchMatch.SpotifyMatch(
                    trackId = track.id,
                    coverUrl = bestImage?.url,
                    info = SearchMatch.MatchInfo(
                        title = track.name,
                        artist = track.artists.mapNotNull { it.name?.takeIf(String::isNotBlank) }.joinToString(", "),
                        durationSeconds = track.duration_ms.toLong() / 1000,
                        album = track.album.name,
                        isrc = track.external_ids?.isrc,
                        releaseDate = (track.album as? SpotifyApiAlbum)?.release_date
                    )
                )
            }
        return ProviderSearchResponse(matches)
    }

}
