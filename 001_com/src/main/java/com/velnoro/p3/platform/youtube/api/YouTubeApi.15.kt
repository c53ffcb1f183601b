package com.velnoro.p3.platform.youtube.api

import com.velnoro.djlibrary.domain.core.CoreContext
import com.velnoro.p3.logging.Logger2
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.SearchProvider
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class YouTubeApi(
    private val networkClient: RetryingHttpClient,
    private val repository: YouTubeRepository,
    private val coreContext: CoreContext,
    private val logger: Logger2,
) : SearchProvider {

    /**
     * Checks if a video is currently liked by the user.
     */
    suspend fun isVideoLiked(videoId: String): Boolean {
        return execute { authHeader ->
            try {
                val response = networkClient.fetchWithRetry("https://www.googleapis.com/youtube/v3/videos/getRating?id=$videoId") {
                    applyAuthorization(authHeader, this)
                }
                // A non-success status yields false without logging.
                if (!response.status.isSuccess()) return@execute false
                val rating = response.body<YouTubeVideoRatingResponse>().items.firstOrNull()?.rating
                // Only "like" counts; an empty item list gives null and so false.
                rating == "like"
            } catch (e: Exception) {
                // Runs before logging, so any exception it rethrows is neither logged nor turned
                // into false.
                rethrowFailure(e)
                logger.warn("YouTubeApi", "Failed to check if video $videoId is liked: ${e.message}")
                false // Default to false if we can't get the rating
            }
        }
    }

    suspend fun fetchVideo(playlistId: String, videoId: String): YouTubeAddedVideo {
        return execute { authHeader ->
            try {
                val response = networkClient.fetchWithRetry("https://www.googleapis.com/youtube/v3/playlistItems?playlistId=$playlistId&part=snippet") {
                    applyAuthorization(authHeader, this)
                    contentType(ContentType.Application.Json)
                    // Asks for position 0, the start of the playlist.
                    setBody(
                        YouTubePlaylistItemInsertRequest(
                            snippet = com.velnoro.p3.platform.youtube.model.ItemSnippet(
                                playlistId = playlistId,
                                position = 0,
                                resourceId = ResourceId(videoId = videoId),
                            ),
                        ),
                    )
                }

                if (!response.status.isSuccess()) {
                    val errorBody = response.bodyAsText()
                    logger.error("YouTubeApi", "Failed to add video $videoId: ${response.status}", errorBody)
                    // This throw lands in the catch below, so the caller sees it wrapped once
                    // more, with this message kept.
                    throw Exception("Failed to add video $videoId: ${response.status}")
                }

                val data = response.body<YouTubePlaylistItemInsertResponse>()
                YouTubeAddedVideo.create(
                    playlistItemId = data.id,
                    videoId = videoId,
                    artistAndTitle = data.snippet.title,
                )
            } catch (e: Exception) {
                // Runs before logging, so any exception it rethrows skips the log and the
                // wrapping.
                rethrowFailure(e)
                logger.errorWithThrowable("YouTubeApi", "Error adding video $videoId: ${e.message}", e)
                throw Exception("Failed to add video $videoId: ${e.message}", e)
            }
        }
    }

    suspend fun rateVideo(videoId: String, rating: String) {
        execute { authHeader ->
            sendRating(videoId, rating, authHeader)
        }
    }

    private suspend fun sendRating(videoId: String, rating: String, authHeader: String) {
        val url = "https://www.googleapis.com/youtube/v3/videos/rate?id=$videoId&rating=$rating"
        try {
            val response = networkClient.fetchWithRetry(url) {
                applyPostAuthorization(authHeader, this)
            }
            if (!response.status.isSuccess()) {
                throw Exception("Failed to rate video: ${response.status}")
            }
        } catch (e: Exception) {
            rethrowFailure(e)
            logger.errorWithThrowable("YouTubeApi", "Error rating video $videoId: ${e.message}", e)
            throw Exception("Failed to rate video $videoId: ${e.message}", e)
        }
    }

    /**
     * Adds the videos one by one; if a later one fails, the failure carries the videos already added.
     */
    suspend fun fetchItemsForIds(playlistId: String, allVideoIds: List<String>): List<YouTubeAddedVideo> {
        val addedVideos = mutableListOf<YouTubeAddedVideo>()

        try {
            allVideoIds.forEach { id ->
                val addedVideo = fetchVideo(playlistId, id)
                addedVideos.add(addedVideo)
                // Runs after every video, including the last, so ten ids spend about two seconds
                // in pauses.
                delay(200) // Pause between requests
            }
        } catch (e: Exception) {
            // Cancellation is always rethrown unchanged, and so is a failure on the first video,
            // since nothing was added yet. Any later failure is wrapped with a copy of the videos
            // already added.
            if (e !is CancellationException && addedVideos.isNotEmpty()) {
                throw PlaylistAddException(addedVideos.toList(), e)
            }
            throw e
        }

        return addedVideos
    }

    suspend fun addVideos(playlistId: String, videoIds: List<String>) {
        execute { authHeader ->
            fetchItemsFor(authHeader, videoIds, playlistId)
        }
    }

    companion object {
        /**
         * The "Bearer " prefix is added here, so callers pass the bare token.
         */
        private fun applyAuthorization(authHeader: String, builder: HttpRequestBuilder) {
            builder.headers { append("Authorization", "Bearer $authHeader") }
        }

        /**
         * Sets POST as well as the header, because the rating endpoint is called with POST.
         */
        private fun applyPostAuthorization(authHeader: String, builder: HttpRequestBuilder) {
            builder.method = HttpMethod.Post
            builder.headers { append("Authorization", "Bearer $authHeader") }
        }
    }
}
