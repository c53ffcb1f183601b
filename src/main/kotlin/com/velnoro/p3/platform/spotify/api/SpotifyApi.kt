/*
 * Fetches a playlist and the raw JSON pages of its track list from the Spotify Web API, adding a
 * bearer token from the auth manager to each request. Each HTTP call goes through
 * executeWithRetry, which makes single-attempt fetchRawJson calls up to three times and passes a
 * NotFoundException on at once. A decoded playlist's raw body is stored in a mutex-guarded map
 * keyed by playlist ID. Track pages are gathered by following each page's "next" field until it is
 * absent or null.
 */
package com.velnoro.p3.platform.spotify.api

import com.velnoro.network.NotFoundException
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.rethrowFailure
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.spotify.api.SpotifyAuthManager
import com.velnoro.p3.platform.spotify.models.SpotifyPlaylist
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Spotify Web API client for playlist lookup.
 */
class SpotifyApi(
    private val networkClient: RetryingHttpClient,
    private val tokenManager: SpotifyAuthManager,
    private val logger: Logger2,
) {
    companion object {
        private const val BASE_URL = "https://api.spotify.com/v1"
    }

    /**
     * Lets SpotifyPlaylist decode responses that carry fields it does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Key: playlist ID
    private val playlistCache = mutableMapOf<String, CachedPlaylist>()
    /**
     * The map from mutableMapOf is not thread-safe, so concurrent getPlaylist calls take this lock
     * before writing to it.
     */
    private val playlistCacheMutex: Mutex = kotlinx.coroutines.sync.Mutex()

    private class CachedPlaylist(val rawJson: String)

    /**
     * Get a playlist by ID
     * @param playlistId Spotify playlist ID
     * @return SpotifyPlaylist, or null if the playlist was not found
     */
    suspend fun getPlaylist(playlistId: String): SpotifyPlaylist? = withAccessToken { accessToken ->
        val url = "$BASE_URL/playlists/$playlistId"
        try {
            val requestBlock: HttpRequestBuilder.() -> Unit = {
                headers { append("Authorization", "Bearer $accessToken") }
            }

            // The body is paired with its decoded playlist, so the stored entry is exactly the
            // text that decoded.
            val (playlist, rawJson) = executeWithRetry {
                val body = networkClient.fetchRawJson(url, requestBlock, maxAttempts = 1)
                json.decodeFromString(SpotifyPlaylist.serializer(), body) to body
            }

            // Cache the playlist for reuse; an entry that cannot be cached drops the old one
            val cacheEntry = toCacheEntry(rawJson)
            playlistCacheMutex.lock()
            try {
                // A blank body gives no entry, and removing the key keeps an earlier body from
                // staying cached under this ID.
                if (cacheEntry == null) {
                    playlistCache.remove(playlistId)
                } else {
                    playlistCache[playlistId] = cacheEntry
                }
            } finally {
                playlistCacheMutex.unlock()
            }

            playlist

        } catch (e: NotFoundException) {
            // A NotFoundException is not retried, so a missing playlist returns null after one
            // request.
            null
        } catch (e: Exception) {
            e.rethrowFailure()
            logger.error("SpotifyApi", "Error getting playlist $playlistId: ${e.message}", e)
            // Other failures are rethrown with the playlist ID in the message and the original
            // exception as the cause.
            throw Exception("Failed to get playlist $playlistId: ${e.message}", e)
        }
    }

    /**
     * Get the raw track pages of a playlist, following the "next" links.
     */
    suspend fun getPlaylistTrackPages(playlistId: String): List<String> = withAccessToken { accessToken ->
        val requestBlock: HttpRequestBuilder.() -> Unit = {
            headers { append("Authorization", "Bearer $accessToken") }
        }
        val pages = mutableListOf<String>()
        var url = "$BASE_URL/playlists/$playlistId/tracks"
        // Pages stay in fetch order, and the loop ends only when a page has no next link.
        while (true) {
            val page = executeWithRetry { networkClient.fetchRawJson(url, requestBlock, maxAttempts = 1) }
            pages += page
            url = nextPageUrl(page) ?: break
        }
        pages
    }

    private suspend fun <T> withAccessToken(block: suspend (String) -> T): T =
        block(tokenManager.getAccessToken())

    // Retries failed requests; a missing resource is passed on at once, the last attempt's failure too
    private suspend fun <T> executeWithRetry(maxAttempts: Int = 3, block: suspend () -> T): T {
        // With the default of 3, two attempts swallow ordinary exceptions, and the third call at
        // the end runs outside any catch. With maxAttempts of 1 there is only that single call.
        repeat(maxAttempts - 1) {
            try {
                return block()
            } catch (e: NotFoundException) {
                throw e
            } catch (e: Exception) {
                // try again
            }
        }
        return block()
    }

    private fun toCacheEntry(rawJson: String): CachedPlaylist? =
        rawJson.takeIf { it.isNotBlank() }?.let { CachedPlaylist(it) }

    /**
     * A missing or JSON-null "next" gives null, and a page that is not a JSON object throws.
     */
    private fun nextPageUrl(page: String): String? =
        json.parseToJsonElement(page).jsonObject["next"]?.jsonPrimitive?.contentOrNull
}
