package com.velnoro.p3.platform.youtube.api

import com.velnoro.djlibrary.domain.core.Settings
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger2
import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.SearchProvider
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class YouTubeApi(
    private val settings: Settings,
    private val logger: Logger2,
    private val sourceType: SourceType
) : SearchProvider {
    companion object {
        private const val TAG = "YouTubeApi"
    }

    suspend fun createPlaylist(title: String, description: String, privacyStatus: String): YouTubePlaylistCreationResponse? {
        // The part list must name every top-level section the body writes, here snippet and
        // status, or the API rejects or drops them.
        val url = "https://www.googleapis.com/youtube/v3/playlists?part=snippet,status"
        return execute { accessToken ->
            try {
                val body = buildJsonObject {
                    put("snippet", buildJsonObject {
                        put("title", title)
                        put("description", description)
                    })
                    put("status", buildJsonObject {
                        put("privacyStatus", privacyStatus)
                    })
                }
                getHttpClient(this).fetchWithRetry<YouTubePlaylistCreationResponse>(
                    url = url,
                    requestBuilder = {
                        method = HttpMethod.Post
                        headers {
                            // The token comes from execute for each call and is never stored here.
                            append(HttpHeaders.Authorization, "Bearer $accessToken")
                            append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                        }
                        setBody(body.toString())
                    }
                )
            } catch (e: Exception) {
                // Runs before logging, so any exception this rethrows leaves unlogged and
                // unwrapped; only what passes through it gets logged and wrapped.
                rethrowFailure(e)
                logger.errorWithThrowable(TAG, "Error creating playlist: ${e.message}", e)
                // The original exception stays attached as the cause, so callers still reach the
                // underlying HTTP or parse error.
                throw Exception("Failed to create playlist: ${e.message}", e)
            }
        }
    }

}
