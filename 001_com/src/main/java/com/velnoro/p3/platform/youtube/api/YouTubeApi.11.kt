package com.velnoro.p3.platform.youtube.api

import com.velnoro.djlibrary.domain.core.Settings
import com.velnoro.p3.logging.Logger2
import com.velnoro.network.NotFoundException
import com.velnoro.network.RetryingHttpClient
import com.velnoro.music.platform.SearchProvider
import io.ktor.http.encodeURLParameter
import kotlinx.coroutines.delay

class YouTubeApi(
    private val networkClient: RetryingHttpClient,
    private val settings: Settings,
    private val logger: Logger2,
) : SearchProvider {

    companion object {
        private const val BASE_URL = "https://www.googleapis.com/youtube/v3"
        private const val PLAYLIST_ITEMS_PARTS = "snippet,contentDetails"
        // "LL" is the implicit playlist ID for a user's Liked Videos
        private const val LIKED_PLAYLIST_ID = "LL"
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
                    applyAccessToken(accessToken)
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

}
