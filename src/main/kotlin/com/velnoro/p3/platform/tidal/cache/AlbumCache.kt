package com.velnoro.p3.platform.tidal.cache

import com.velnoro.p3.logging.AppLogger
import com.velnoro.network.isRetryable
import com.velnoro.p3.platform.tidal.api.TidalApi
import com.velnoro.p3.platform.tidal.models.TidalAlbum
import java.util.concurrent.CancellationException

/**
 * Caches TIDAL album metadata. Album ids are queued with [enqueue],
 * fetched in chunks by [flushQueued] and read back with [getAlbum].
 */
class AlbumCache(
    private val client: TidalApi,
) {
    private val albums = mutableMapOf<String, TidalAlbum>()
    private val queued = mutableSetOf<String>()
    // Album ids whose fetch failed with a retryable error; they are not
    // queued again.
    private val failed = mutableSetOf<String>()

    fun enqueue(albumId: String) {
        // Non-retryable failures are not recorded in failed, so those ids can be queued and
        // fetched again.
        if (albumId in albums || albumId in failed) return
        queued += albumId
    }

    suspend fun flushQueued() {
        if (queued.isEmpty()) return
        // Chunks do not batch requests; each id is still fetched with its own call.
        queued.chunked(20).forEach { chunk ->
            chunk.forEach { id ->
                try {
                    val album = client.getAlbum(id) ?: return@forEach
                    // Keyed by the returned album's id; if it differs from the requested id,
                    // getAlbum(id) stays null.
                    albums[album.id] = album
                } catch (e: Exception) {
                    // Rethrown so coroutine cancellation is not swallowed; the queue is then left
                    // uncleared and retried on the next flush.
                    if (e is CancellationException) {
                        throw e
                    }
                    // Failures are logged instead of rethrown, so one
                    // album cannot abort the whole flush.
                    if (e.isRetryable()) {
                        failed += id
                        AppLogger.logger.info("TidalAlbumCache") {
                            "Skipping album $id (${e::class.simpleName}): ${e.message}"
                        }
                    } else {
                        AppLogger.logger.warn("TidalAlbumCache") {
                            "Failed to fetch album $id: ${e.message}"
                        }
                    }
                }
            }
        }
        // Successful and failed ids both drain the queue; the failed set
        // keeps them from being queued again.
        queued.clear()
    }

    fun getAlbum(albumId: String): TidalAlbum? = albums[albumId]
}
