/*
 * Acts as a suspend function from an access token to one YouTube playlist, sending "LL" to its own
 * API call and looking up other ids on the playlists endpoint.
 */
package com.velnoro.p3.platform.youtube.api

import com.velnoro.network.NotFoundException
import com.velnoro.network.rethrowFailure
import io.ktor.client.request.headers

internal class PlaylistFetchLambda(
    private val playlistId: String,
    private val api: YouTubeApi
) : suspend (String) -> YouTubePlaylist? {
    override suspend operator fun invoke(accessToken: String): YouTubePlaylist? {
        // The "LL" playlist is not looked up by id but through its own request
        if (playlistId == "LL") {
            return api.fetchLikedVideosPlaylist(accessToken)
        }

        val url = "https://www.googleapis.com/youtube/v3/playlists?part=snippet,contentDetails,status&id=$playlistId"

        return try {
            // Only the first returned item is kept, so an empty items list gives null.
            api.httpClient.fetchWithRetry<YouTubePlaylistsResponse>(url) {
                headers {
                    append("Authorization", "Bearer $accessToken")
                }
            }.items.firstOrNull()
        } catch (e: NotFoundException) {
            // A not-found error counts as no playlist, not as a failure.
            null
        } catch (e: Exception) {
            e.rethrowFailure()
            // Errors that rethrowFailure lets through are logged, then wrapped with the playlist
            // id.
            api.logger.error("YouTubeApi", "Error getting playlist $playlistId: ${e.message}", e)
            throw Exception("Failed to get playlist $playlistId: ${e.message}", e)
        }
    }
}
