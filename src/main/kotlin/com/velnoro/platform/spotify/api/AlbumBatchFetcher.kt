package com.velnoro.platform.spotify.api

import com.velnoro.network.rethrowFailure
import com.velnoro.p3.platform.spotify.models.SpotifyAlbum

/**
 * Builds the full album list for the requested album ids by splitting [albums] into
 * batches of [BATCH_SIZE] and fetching each batch with a single bulk request.
 *
 * When a bulk request fails, that batch is fetched again through single-album requests,
 * so one failing batch does not fail the whole call. Any other failure is logged and
 * wrapped into an `Exception` carrying the original as its cause.
 */
private class AlbumBatchFetcher(
    private val albums: List<String>,
    private val api: SpotifyApi,
) {
    suspend fun fetchAlbums(market: String): List<SpotifyAlbum> {
        // An empty id list makes no requests.
        if (albums.isEmpty()) return emptyList()

        val allResults = mutableListOf<SpotifyAlbum>()
        try {
            // With BATCH_SIZE 20, 45 ids give batches of 20, 20 and 5, and results stay in batch
            // order.
            for (batch in albums.chunked(BATCH_SIZE)) {
                try {
                    // Single request for the whole batch.
                    allResults += api.fetchAlbumBatch(market, batch)
                } catch (e: Exception) {
                    // Runs before the fallback, so any failure it rethrows skips the
                    // single-request path.
                    e.rethrowFailure()
                    api.logger.warn("SpotifyApi") {
                        "Bulk album fetch failed for ${batch.size} album(s); falling back to " +
                            "single requests. ids=${batch.joinToString(",")} error=${e.message}"
                    }
                    // Fallback: fetch individually
                    allResults += api.fetchAlbumsIndividually(market, batch)
                }
            }
            api.logger.debug("SpotifyApi") {
                "getAlbums: fetched ${allResults.size} albums for ${albums.size} requested id(s)"
            }
            return allResults
        } catch (e: Exception) {
            // Also catches failures from the single-request fallback and from the inner rethrow,
            // so rethrowFailure sees them before they are wrapped.
            e.rethrowFailure()
            api.logger.error("SpotifyApi", "Error getting albums: ${e.message}", e)
            throw Exception("Failed to get albums: ${e.message}", e)
        }
    }

    companion object {
        /** Number of album ids sent in one bulk request. */
        private const val BATCH_SIZE = 20
    }
}
