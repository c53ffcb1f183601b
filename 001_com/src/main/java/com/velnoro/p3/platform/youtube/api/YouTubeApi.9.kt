package com.velnoro.p3.platform.youtube.api

import com.velnoro.djlibrary.domain.core.Settings
import com.velnoro.p3.logging.Logger
import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.SearchProvider

class YouTubeApi(
    private val settings: Settings,
    private val logger: Logger
) : SearchProvider {
    companion object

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

    suspend fun fetchPlaylistItems(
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
}
