package com.velnoro.p3.platform.youtube.api

import com.velnoro.network.rethrowIfCancellation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class YouTubeApi {
    // Removes an item from a playlist using the given access token
    internal inner class RemovePlaylistItem(
        private val playlistId: String,
        private val itemId: String
    ){
        suspend fun runSuspend(accessToken: String) {
            // Only itemId identifies the item to delete; playlistId appears only in the error
            // messages.
            val url = "https://www.googleapis.com/youtube/v3/playlistItems?id=$itemId"
            try {
                val response: HttpResponse = httpClient.fetchWithRetry(url) { builder: HttpRequestBuilder ->
                    builder.method = HttpMethod.Delete
                    builder.headers {
                        append("Authorization", "Bearer $accessToken")
                    }
                }
                // This throw is inside the try, so the catch below also logs and wraps it.
                if (!response.status.isSuccess()) {
                    throw Exception("Failed to remove item $itemId from playlist $playlistId: ${response.status}")
                }
            } catch (e: Exception) {
                // Runs before logging and wrapping, so cancellation is dealt with before the catch
                // treats it as an ordinary failure.
                rethrowIfCancellation(e)
                logger.e("YouTubeApi", "Error removing item $itemId from playlist $playlistId: ${e.message}", e)
                throw Exception("Failed to remove item $itemId from playlist $playlistId: ${e.message}", e)
            }
        }
    }

}
