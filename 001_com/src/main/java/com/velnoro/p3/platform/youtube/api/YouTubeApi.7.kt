package com.velnoro.p3.platform.youtube.api

import com.velnoro.djlibrary.domain.core.Settings
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.network.NotFoundException
import com.velnoro.network.rethrowFailure
import com.velnoro.p3.logging.Logger2
import com.velnoro.music.platform.SearchProvider
import io.ktor.client.request.headers

class YouTubeApi(
    private val settings: Settings,
    private val logger: Logger2,
    private val sourceType: SourceType
) : SearchProvider {

    companion object {
        private const val BASE_URL = "https://www.googleapis.com/youtube/v3"
    }

    /**
     * Gets a specific playlist by ID
     */
    suspend fun fetchPlaylist(playlistId: String): YouTubePlaylist {
        return execute { accessToken -> fetchPlaylistById(playlistId, accessToken) }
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

                    val jsonResponse = getHttpClient().fetchRawJson(
                        url = url,
                        applyAuth = { it.headers { append("Authorization", "Bearer $accessToken") } }
                    )

                    val response = getHttpClient().json.decodeFromString<YouTubePlaylistsResponse>(jsonResponse)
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
}
