package com.velnoro.p3.platform.youtube.api

import com.velnoro.djlibrary.domain.core.R
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger2
import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.SearchProvider
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class YouTubeApi(
    private val config: R,
    private val logger: Logger2,
) : SearchProvider {
    private val sourceType: SourceType = SourceType.YOUTUBE

    /**
     * Updates an existing playlist with a new title, description, and privacy status.
     *
     * @param playlistId The YouTube playlist ID to update
     * @param title New playlist title (required)
     * @param description New playlist description (optional, omitted when null)
     * @param privacyStatus Playlist privacy status (optional, omitted when null)
     * @return YouTubePlaylistCreationResponse containing the updated playlist ID and details
     * @throws Exception if the API request fails
     */
    suspend fun updatePlaylist(
        playlistId: String,
        title: String,
        description: String?,
        privacyStatus: String?,
    ): YouTubePlaylistCreationResponse = withTokenRefreshOnAuthError { accessToken ->
        try {
            getHttpClient(this).fetchWithRetry<YouTubePlaylistCreationResponse>(
                url = "https://www.googleapis.com/youtube/v3/playlists?part=snippet,status",
                requestBlock = {
                    method = HttpMethod.Put
                    headers {
                        append("Authorization", "Bearer $accessToken")
                        append("Content-Type", ContentType.Application.Json.toString())
                    }

                    val requestBody = buildJsonObject {
                        // The playlist to update is named by the id in the JSON body; the URL
                        // carries no playlist id.
                        put("id", playlistId)
                        putJsonObject("snippet") {
                            put("title", title)
                            // A null description leaves the key out of the snippet rather than
                            // sending a JSON null.
                            if (description != null) {
                                put("description", description)
                            }
                        }
                        // Only include status if privacyStatus is provided
                        if (privacyStatus != null) {
                            putJsonObject("status") {
                                put("privacyStatus", privacyStatus)
                            }
                        }
                    }

                    setBody(requestBody.toString())
                },
            )
        } catch (e: Exception) {
            // rethrowFailure runs before logging, so any exception it rethrows propagates as is,
            // without being logged or wrapped.
            rethrowFailure(e)
            logger.errorWithThrowable("YouTubeApi", "Error updating playlist: ${e.message}", e)
            // Everything else is logged once and rethrown as a generic Exception, with the
            // original kept as the cause.
            throw Exception("Failed to update playlist: ${e.message}", e)
        }
    }

    companion object
}
