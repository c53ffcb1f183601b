/*
 * Loads a playlist's items through TidalApi, passing the full items-relationship URL as the
 * playlistId argument, and logs and rewraps failures that are not rethrown unchanged.
 */
package com.velnoro.p3.platform.tidal.api

import com.velnoro.network.rethrowFailure
import com.velnoro.p3.platform.tidal.models.TidalPlaylistTrackItem

internal class PlaylistItemsLoader(
    private val playlistId: String,
    private val api: TidalApi,
) {
    suspend fun runWith(bearerToken: String): List<TidalPlaylistTrackItem> {
        val url =
            "https://openapi.tidal.com/v2/playlists/" +
                "$playlistId/relationships/items"
        try {
            return api.fetchPlaylistTracks(
                accessToken = bearerToken,
                playlistId = url,
            )
        } catch (e: Exception) {
            // Anything rethrowFailure lets through is logged and rethrown as a generic Exception
            // naming the playlist, with the original kept as cause.
            e.rethrowFailure()
            api.logger.errorWithThrowable(
                "TidalApi",
                "Error getting playlist items $playlistId: ${e.message}",
                e,
            )
            throw Exception(
                "Failed to get playlist items $playlistId: ${e.message}",
                e,
            )
        }
    }
}
