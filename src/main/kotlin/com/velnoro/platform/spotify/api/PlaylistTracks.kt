/*
 * Collects every track item of a playlist by following Spotify's paged items endpoint 50 at a
 * time, optionally starting from a page already held by api.takeCachedPage. Each page is read as a
 * typed paging object; if that fails with a SerializationException somewhere in the cause chain,
 * the same URL is fetched again as raw JSON and handed to api.parsePlaylistPage. Counts and totals
 * from every page feed checkFullyRead once the last page is read.
 */
package com.velnoro.platform.spotify.api

import com.velnoro.network.causeChain
import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.ReadCompleteness.checkFullyRead
import com.velnoro.p3.platform.spotify.models.SpotifyTrackItem
import com.velnoro.p3.platform.spotify.models.SpotifyPagingObject
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import kotlinx.serialization.SerializationException

/**
 * Playlist-items fetch for [SpotifyApi]: reads every page of a playlist and falls back to
 * per-track recovery when a page fails to deserialize.
 */
internal class PlaylistTracks(private val api: SpotifyApi) {

    suspend fun fetchTracks(playlistId: String, token: String): List<SpotifyTrackItem> {
        val items = mutableListOf<SpotifyTrackItem>()

        var nextUrl = "https://api.spotify.com/v1/playlists/$playlistId/items?limit=50"
        var fetched = 0
        var reportedTotal: Int? = null

        // A cached page replaces the first request, and paging resumes after its items; for
        // example, 50 cached items with hasMore yields offset=50&limit=50, while hasMore false
        // ends paging before the loop runs.
        api.takeCachedPage(playlistId)?.let { first ->
            items.addAll(first.items)
            fetched = first.items.size
            reportedTotal = first.total
            nextUrl = if (first.hasMore) {
                "https://api.spotify.com/v1/playlists/$playlistId/items?offset=${first.items.size}&limit=50"
            } else {
                ""
            }
        }

        try {
            // An empty URL marks the last page.
            while (nextUrl.isNotEmpty()) {
                val setAuth: (HttpRequestBuilder) -> Unit = { addAuthHeader(token, it) }
                val page = try {
                    val response = fetchWithRetry(nextUrl, setAuth)
                    SpotifyApi.PageChunk(response.items, response.items.size, response.next, response.total)
                } catch (e: Exception) {
                    // Only failures whose cause chain holds a SerializationException go on to
                    // recovery; all others are passed to rethrowFailure first.
                    if (!e.causeChain().any { it is SerializationException }) e.rethrowFailure()
                    api.logger.log(
                        "Batch parsing failed for playlist $playlistId, attempting " +
                                "individual track recovery: ${e.message}",
                    )
                    // The recovery path requests the same nextUrl again, with the same bearer
                    // header, as raw JSON.
                    api.parsePlaylistPage(api.httpClient.fetchRawJson(nextUrl, { setAuth(this) }), playlistId)
                }
                items.addAll(page.items)
                // Adds page.listedCount, not items.size; checkFullyRead compares this sum against the
                // last reported total.
                fetched += page.listedCount
                // Keep the previous total when the page carries none.
                reportedTotal = page.total ?: reportedTotal
                nextUrl = page.next ?: ""
            }

            checkFullyRead("Spotify playlist $playlistId", fetched, reportedTotal)
            api.logger.log("SpotifyApi") { "getPlaylistTracks '$playlistId': fetched ${items.size} tracks" }
        } catch (e: Exception) {
            // This catch also covers recovery and checkFullyRead; anything that gets past
            // rethrowFailure is logged and wrapped with the playlist id.
            e.rethrowFailure()
            api.logger.error("SpotifyApi", "Error getting playlist $playlistId tracks: ${e.message}", e)
            throw Exception("Failed to get playlist $playlistId  tracks: ${e.message}", e)
        }

        return items
    }

    private suspend fun fetchWithRetry(url: String, configure: (HttpRequestBuilder) -> Unit) =
        api.httpClient.fetchWithRetry<SpotifyPagingObject<SpotifyTrackItem>>(url) { configure(this) }

    /**
     * Sets the Authorization header to "Bearer " followed by the token.
     */
    private fun addAuthHeader(token: String, builder: HttpRequestBuilder) {
        builder.header(HttpHeaders.Authorization, "Bearer $token")
    }
}
