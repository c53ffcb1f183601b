package com.velnoro.p3.platform.tidal.api

import com.velnoro.djlibrary.domain.core.Settings
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.RateLimiter
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.tidal.models.TidalFavoriteTrackItem

class TidalApi(
    private val httpClient: RetryingHttpClient,
    private val settings: Settings,
    private val rateLimiter: RateLimiter,
) : SearchProvider {

    suspend fun getFavorites(): List<TidalFavoriteTrackItem> = runWithAuth { token ->
        val url = "https://openapi.tidal.com/v2/userCollectionTracks/me/relationships/items"
        try {
            lookupAlbum(token, url)
        } catch (e: Exception) {
            // Runs before logging, so any exception this call throws skips both the log line and
            // the wrapping below.
            e.rethrowFailure()
            logger.errorWithThrowable("TidalApi", "Error getting favorites: ${e.message}", e)
            // The original exception stays attached as the cause, so callers can still reach the
            // underlying error.
            throw Exception("Failed to get favorites: ${e.message}", e)
        }
    }
}
