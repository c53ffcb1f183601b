package com.velnoro.p3.platform.tidal.api

import com.velnoro.djlibrary.domain.core.TidalAuthenticator
import com.velnoro.network.ResourceUnderReview
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.RateLimiter
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.tidal.models.TidalPlaylist
import com.velnoro.p3.platform.tidal.models.TidalPlaylistTrackItem

class TidalApi(
    private val httpClient: RetryingHttpClient,
    private val rateLimiter: RateLimiter,
    private val authenticator: TidalAuthenticator
) : SearchProvider {

    // ==================== Playlist Operations ====================

    /**
     * Get the current user's playlists (v2 `/userCollectionPlaylists/me/relationships/items`).
     *
     * Each entry is mapped through its embedded `resource`. Entries whose `resource` was not
     * included are fetched in one batch by id and merged back in, keeping the original order
     * and dropping duplicate playlist ids.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun fetchUserPlaylists(): List<TidalPlaylist> = runWithAuth { token ->
        try {
            val url = "https://openapi.tidal.com/v2/userCollectionPlaylists/me/relationships/items"
            val items = fetchWithParams(
                url,
                token,
                "items"
            )

            // Stays index-aligned with items. A null marks an entry whose resource was absent or
            // did not map to a playlist.
            val resolved = items.map { it.resource?.let(::toPlaylist) }
            // Made distinct so an id listed twice is requested only once in the batch.
            val missing = items.indices
                .filter { resolved[it] == null }
                .map { items[it].ref.id }
                .distinct()
            if (missing.isNotEmpty()) {
                logger.debug(
                    "TidalApi",
                    "Hydrating ${missing.size} playlist(s) missing from include"
                )
            }
            val hydrated = fetchPlaylists(token, missing).associateBy { it.id }

            // Walks items in order, so the result keeps the API's order. An entry that was neither
            // embedded nor returned by the batch is dropped, and for a repeated id the first copy
            // is kept.
            items.indices
                .mapNotNull { resolved[it] ?: hydrated[items[it].ref.id] }
                .distinctBy { it.id }
        } catch (e: Exception) {
            // Runs before logging, so any exception it rethrows leaves unlogged and unwrapped.
            e.rethrowFailure()
            logger.errorWithThrowable(
                "TidalApi",
                "Error getting user playlists: ${e.message}",
                e
            )
            // The original exception is kept as the cause.
            throw Exception("Failed to get user playlists: ${e.message}", e)
        }
    }

    /**
     * Fetch a single playlist by id; returns null when the resource is under review.
     */
    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    suspend fun fetchPlaylist(id: String): TidalPlaylist? = runWithAuth { token ->
        try {
            loadPlaylist(token, id)
        } catch (e: ResourceUnderReview) {
            null
        } catch (e: Exception) {
            e.rethrowFailure()
            logger.errorWithThrowable(
                "TidalApi",
                "Error getting playlist $id: ${e.message}",
                e
            )
            throw Exception("Failed to get playlist $id: ${e.message}", e)
        }
    }

    /** Page through a playlist's track references (`/playlists/{id}/relationships/items`). */
    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    suspend fun fetchPlaylistRefs(
        playlistId: String
    ): List<TidalPlaylistTrackItem>? = runWithAuth(PlaylistItemsLoader(playlistId, this))

}
