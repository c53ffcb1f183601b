package com.velnoro.platform.spotify.api

import com.velnoro.djlibrary.domain.core.Repository
import com.velnoro.p3.logging.Logger2
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.RateLimiter2
import com.velnoro.music.platform.ReadCompleteness
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.spotify.models.SpotifyAlbum
import com.velnoro.p3.platform.spotify.models.SpotifyPagingObject
import com.velnoro.p3.platform.spotify.models.SpotifyPlaylist
import com.velnoro.p3.platform.spotify.models.SpotifyTrackItem
import com.velnoro.p3.platform.spotify.models.SpotifyUser
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.headers

open class SpotifyApi(
    private val httpClient: RetryingHttpClient,
    private val repository: Repository,        private val logger: Logger2,
    private val config: RateLimiter2
) : SearchProvider {

    companion object {
        private const val BASE_URL = "https://api.spotify.com/v1"
        private const val PAGE_LIMIT = 50
    }

    /** A read of the library tracks together with the time it was taken. */
    private class CacheEntry(
        val items: List<SpotifyTrackItem>,
        val total: Int?,
        val hasMore: Boolean,
        val readAtMs: Long
    )

    /** One page of tracks, the number of items the page listed and its `next` link. */
    private class PageChunk(
        val items: List<SpotifyTrackItem>,
        val listedCount: Int,
        val next: String?,
        val total: Int?
    )

    suspend fun getCurrentUser(): SpotifyUser {
        return withFreshToken { token ->
            val url = "$BASE_URL/me"
            try {
                val configure: HttpRequestBuilder.() -> Unit = {
                    headers { append("Authorization", "Bearer $token") }
                }
                val user = retryRequest { httpClient.get(url, configure).body<SpotifyUser>() }
                // Remember the user together with the token it was read for.
                currentUser = getToken()?.let { it to user }
                user
            } catch (e: Exception) {
                // rethrowFailure runs before logging, so any exception it rethrows leaves unlogged
                // and unwrapped. Only the exceptions it lets through are logged and wrapped.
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
                val tracks = mutableListOf<SpotifyTrackItem>()
                // With 120 liked songs this takes three requests, reading 50, 50 and 20 items.
                var nextUrl = "$BASE_URL/me/tracks?limit=$PAGE_LIMIT"
                var total: Int? = null

                while (nextUrl.isNotEmpty()) {
                    // Every page uses the one token passed in. It is not refreshed between pages.
                    val configure: HttpRequestBuilder.() -> Unit = {
                        headers { append("Authorization", "Bearer $token") }
                    }
                    val page = retryRequest {
                        httpClient.get(nextUrl, configure).body<SpotifyPagingObject<SpotifyTrackItem>>()
                    }
                    tracks.addAll(page.items)
                    // A page without a total keeps the last one reported, so the check below uses
                    // the newest total seen.
                    total = page.total ?: total
                    // An empty string ends the loop, so a missing next link stops paging.
                    nextUrl = page.next ?: ""
                }
                // Runs only after the last page, comparing the number of tracks read with the
                // reported total.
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
        return withFreshToken { token ->
            try {
                val playlists = mutableListOf<SpotifyPlaylist>()
                var nextUrl = "$BASE_URL/me/playlists?limit=$PAGE_LIMIT"
                // Read once before paging. Only playlists whose owner id matches this user's id
                // are kept.
                val user = getCurrentUser()

                while (nextUrl.isNotEmpty()) {
                    val configure: HttpRequestBuilder.() -> Unit = {
                        headers { append("Authorization", "Bearer $token") }
                    }
                    try {
                        val response = retryRequest {
                            httpClient.get(nextUrl, configure).body<SpotifyPagingObject<SpotifyPlaylist>>()
                        }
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
                        // The outer catch below also receives this exception, so it is logged a
                        // second time and its message is wrapped once more.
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

    suspend fun getPlaylist(playlistId: String): SpotifyPlaylist {
        return withFreshToken { token ->
            retryRequest {
                // There is no catch here, so failures from retryRequest propagate as they are,
                // without logging or wrapping.
                httpClient.get("$BASE_URL/playlists/$playlistId") {
                    headers { append("Authorization", "Bearer $token") }
                }.body<SpotifyPlaylist>()
            }
        }
    }

    /**
     * Fetches the full album objects for [albumIds].
     */
    suspend fun getAlbums(albumIds: List<String>): List<SpotifyAlbum> {
        return withFreshToken { token ->
            fetchAlbums(token, albumIds)
        }
    }
}
