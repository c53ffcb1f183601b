package com.velnoro.p3.platform.youtube.api

import com.velnoro.network.rethrowFailure

import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Adds a video to a YouTube playlist via the YouTube Data API v3. For the "LL"
 * playlist the video is rated as "like" instead.
 */
internal class YouTubeApi {

    private suspend fun execute(playlistId: String, videoId: String, accessToken: String): YouTubeAddedVideo {
        // "LL" is not inserted as a playlist item; the video is rated instead.
        if (playlistId == "LL") {
            sendRatingFor(videoId, "like", accessToken)
            // A rating creates no playlist item, so there is no item id or publish time to return.
            return YouTubeAddedVideo(videoId = videoId, playlistItemId = null, publishedAt = null)
        }
        val url = "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet"
        return try {
            // Produces
            // {"snippet":{"playlistId":…,"resourceId":{"kind":"youtube#video","videoId":…}}}.
            val requestBody = buildJsonObject {
                put("snippet", buildJsonObject {
                    put("playlistId", playlistId)
                    put("resourceId", buildJsonObject {
                        put("kind", "youtube#video")
                        put("videoId", videoId)
                    })
                })
            }

            val response = httpClient.fetchWithRetry<YouTubePlaylistItemInsertResponse>(url) {
                method = HttpMethod.Post
                headers {
                    append(HttpHeaders.Authorization, "Bearer $accessToken")
                    append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                }
                setBody(requestBody.toString())
            }
            // publishedAt stays null when the response carries no snippet.
            YouTubeAddedVideo(
                videoId = videoId,
                playlistItemId = response.id,
                publishedAt = response.snippet?.publishedAt,
            )
        } catch (e: Exception) {
            // rethrowFailure runs before logging and wrapping, so any exception it throws escapes
            // unlogged and keeps its own type.
            rethrowFailure(e)
            logger.error("YouTubeApi", "Error adding item to playlist $playlistId: ${e.message}", e)
            // The original exception is kept as the cause.
            throw Exception("Failed to add item to playlist $playlistId: ${e.message}", e)
        }
    }
}
