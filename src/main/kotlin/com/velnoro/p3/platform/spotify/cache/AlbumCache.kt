package com.velnoro.p3.platform.spotify.cache

import com.velnoro.p3.logging.Logger
import com.velnoro.network.HttpStatusException
import com.velnoro.network.NetworkException
import com.velnoro.network.causeChain
import com.velnoro.platform.spotify.api.SpotifyApi
import com.velnoro.p3.platform.spotify.models.SpotifyApiAlbum
import com.velnoro.p3.platform.spotify.models.SpotifyIdentifiers
import kotlinx.serialization.SerializationException
import java.util.concurrent.CancellationException

/**
 * Fetches and caches Spotify albums by ID.
 *
 * Usage:
 * ```
 * albumCache.enqueue(track.album.id)
 * // ... after all tracks fetched ...
 * albumCache.processQueue()   // fetches all queued albums
 * ```
 */
class AlbumCache(
    private val spotifyApi: SpotifyApi,
) {
    private val albums: MutableMap<String, SpotifyApiAlbum> = mutableMapOf()
    private val queue: MutableSet<String> = mutableSetOf()

    /**
     * Album IDs determined to be invalid or unavailable; they are never queued again.
     */
    private val unavailableIds: MutableSet<String> = mutableSetOf()

    fun enqueue(id: String) {
        // Already cached or unavailable IDs are ignored, and the set drops duplicate queued IDs.
        if (id !in albums && id !in unavailableIds) {
            val isValidAlbumId = SpotifyIdentifiers.isSpotifyId(id)

            // Malformed IDs are never sent to Spotify; they count as unavailable.
            if (!isValidAlbumId) {
                unavailableIds.add(id)
                return
            }

            queue.add(id)
        }
    }

    /**
     * Fetches all queued albums in batches.
     * Safe to call when the queue is empty.
     */
    suspend fun processQueue() {
        if (queue.isEmpty()) return
        // Snapshot and clear first, so IDs enqueued while fetching wait for the next call. IDs
        // lost to a rethrown failure are not re-queued.
        val pending = queue.toList()
        queue.clear()

        // For example, 45 IDs become batches of 20, 20 and 5.
        val batches = pending.chunked(20)
        Logger.logger().info("SpotifyAlbumCache") {
            "processQueue: fetching ${pending.size} albums in ${batches.size} batch(es)"
        }
        try {
            batches.forEach { fetchBatch(it) }
        } catch (e: Exception) {
            // Cancellation must propagate. Any other failure stops the remaining batches, but
            // albums already cached stay.
            if (e is CancellationException) throw e
            Logger.logger().warn("SpotifyAlbumCache") { "Stopped fetching albums: ${e.message}" }
        }
        Logger.logger().info("SpotifyAlbumCache") {
            "processQueue: done (${albums.size} albums cached total, ${unavailableIds.size} unavailable)"
        }
    }

    /** Returns the cached album, or null if it is not cached. */
    fun getAlbum(id: String): SpotifyApiAlbum? = albums[id]

    /**
     * Fetches a batch of album IDs. On a skippable failure a single ID is marked unavailable
     * unless the failure is a network error, while a larger batch is retried one ID at a time.
     */
    private suspend fun fetchBatch(ids: List<String>) {
        try {
            // IDs absent from the response are neither cached nor marked unavailable, so a later
            // enqueue queues them again.
            spotifyApi.getAlbums(ids).filterIsInstance<SpotifyApiAlbum>().forEach { album ->
                albums[album.id] = album
            }
        } catch (e: Exception) {
            // Failures that are not skippable propagate to processQueue, which stops all further
            // batches.
            if (!isSkippableFailure(e)) throw e
            if (ids.size == 1) {
                // Skip this album and keep fetching the rest. A network error says nothing about
                // the album, so it is not marked unavailable and a later enqueue queues it again.
                if (e.causeChain().none { it is NetworkException }) unavailableIds.add(ids.single())
                Logger.logger().debug("SpotifyAlbumCache") { "Skipping album ${ids.single()}: ${e.message}" }
            } else {
                // The failure does not say which ID is at fault, so fall back to one-by-one
                // fetches to keep the good albums and find the bad one.
                Logger.logger().warn("SpotifyAlbumCache") {
                    "Spotify rejected an album batch (${e.message}); " +
                        "fetching its ${ids.size} albums one by one"
                }
                // This recurses only one level, since single-ID calls never split again. A
                // non-skippable failure here aborts the remaining IDs.
                ids.forEach { fetchBatch(listOf(it)) }
            }
        }
    }

    /**
     * Whether [e] should be skipped with a log message rather than rethrown: true if any cause
     * is an HTTP 400/404, a network error or a serialization error.
     */
    private fun isSkippableFailure(e: Exception): Boolean =
        e.causeChain().any {
            (it is HttpStatusException && it.statusCode in skippableStatusCodes) ||
                it is NetworkException ||
                it is SerializationException
        }

    private companion object {
        // HTTP statuses treated as a fault in the requested albums.
        private val skippableStatusCodes = setOf(400, 404)
    }
}
