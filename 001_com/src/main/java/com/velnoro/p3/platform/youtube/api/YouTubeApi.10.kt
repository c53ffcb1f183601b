package com.velnoro.p3.platform.youtube.api

import com.velnoro.djlibrary.domain.core.Settings
import com.velnoro.p3.logging.Logger2
import com.velnoro.network.NotFoundException
import com.velnoro.network.RetryingHttpClient
import com.velnoro.music.platform.SearchProvider
import com.velnoro.music.platform.ReadCompleteness.checkFullyRead
import io.ktor.http.encodeURLParameter
import kotlinx.coroutines.delay

class YouTubeApi(
    private val networkClient: RetryingHttpClient,
    private val settings: Settings,
    private val logger: Logger2
) : SearchProvider {

    companion object

    private suspend fun fetchPlaylistVideos(playlistId: String, accessToken: String, videoIndex: VideoIndex): YouTubePlaylistItemsFetchResult {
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
                val response = networkClient.fetchJson<YouTubePlaylistItemsResponse>(
                    url = url,
                    maxAttempts = 3,
                    retryOnRateLimit = true,
                    configure = { applyBearerToken(accessToken, this) }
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
        val newVideos = fetchVideos(missingIds, accessToken)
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

}
