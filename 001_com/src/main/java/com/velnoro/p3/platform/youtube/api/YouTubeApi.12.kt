package com.velnoro.p3.platform.youtube.api

import com.velnoro.djlibrary.domain.core.Settings
import com.velnoro.p3.logging.Logger2
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.SearchProvider

class YouTubeApi(
    private val networkClient: RetryingHttpClient,
    private val settings: Settings,
    private val logger: Logger2,
) : SearchProvider {
    companion object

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
                    networkClient.fetchWithRetry(url) {
                        applyAuthorization(accessToken, this)
                    }

                allVideos.addAll(videosResponse.items)
            }

            allVideos
        } catch (e: Exception) {
            // Runs before logging, so if it throws, the error is neither logged nor wrapped.
            rethrowFailure(e)
            logger.errorWithThrowable("YouTubeApi", "Error getting videos: ${e.message}", e)
            throw Exception("Failed to get videos: ${e.message}", e)
        }

}
