/*
 * Resolves Apple Music album IDs to album records and keeps them in memory. Callers queue IDs
 * directly or through `cacheSong`, then call `fetchPending` to look them up in batches, then read
 * with `getAlbum`. IDs recorded in `failedIds` or already in `albumsById` are never queued again.
 * The collections are plain mutable ones shared by every method, with no locking.
 */
package com.velnoro.p3.platform.applemusic.cache

import com.velnoro.p3.logging.Logger
import com.velnoro.music.platform.AppleMusicPlatform
import com.velnoro.p3.platform.applemusic.models.AppleMusicAlbum
import com.velnoro.p3.platform.applemusic.models.AppleMusicSong
import com.velnoro.network.isRetryable
import java.util.concurrent.CancellationException

class AlbumCache(private val client: AppleMusicPlatform) {

    private val albumsById = mutableMapOf<String, AppleMusicAlbum>()
    private val albumsFromSongs = mutableMapOf<String, AppleMusicAlbum>()
    private val failedIds = mutableSetOf<String>()
    private val pendingIds = mutableSetOf<String>()

    fun queueAlbumId(albumId: String) {
        if (albumId !in albumsById && albumId !in failedIds) {
            pendingIds.add(albumId)
        }
    }

    fun cacheSong(song: AppleMusicSong) {
        song.albumId?.takeIf { it.isNotBlank() }?.let { albumId ->
            song.includedAlbum?.let { albumsFromSongs[albumId] = it }
            // Only library IDs can rely on the album included with the song. For example, `l.abc`
            // with an included album is not queued, while a catalog ID such as `123` is queued
            // even when an album is included.
            if (song.includedAlbum == null || !isLibraryAlbumId(albumId)) {
                queueAlbumId(albumId)
            }
        }
    }

    suspend fun fetchPending() {
        if (pendingIds.isEmpty()) return
        // The IDs are copied and the set is cleared before any suspending call, so IDs queued
        // meanwhile wait for the next `fetchPending` instead of being dropped.
        val ids = pendingIds.toList()
        pendingIds.clear()
        // Catalog lookups go at most 25 IDs per request, so 60 pending IDs become requests of 25,
        // 25 and 10.
        for (chunk in ids.chunked(25)) {
            try {
                val albums = client.getCatalogAlbums(chunk)
                albums.forEach { albumsById[it.id] = it }
                // Any requested ID the response did not include is marked failed, so it is not
                // requested again.
                failedIds += chunk.filter { it !in albumsById }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.instance()
                    .warn("AppleMusicAlbumCache") { "Failed to fetch Apple Music albums $chunk: ${e.message}" }
                // Retry the chunk one album at a time.
                chunk.forEach { fetchAlbum(it) }
            }
        }
    }

    private suspend fun fetchAlbum(albumId: String) {
        try {
            // An empty response records the ID as failed.
            client.getCatalogAlbums(listOf(albumId)).firstOrNull()?.let { albumsById[it.id] = it }
                ?: run { failedIds += albumId }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (e.isRetryable()) failedIds += albumId
            Logger.instance()
                .warn("AppleMusicAlbumCache") { "Failed to fetch Apple Music album $albumId: ${e.message}" }
        }
    }

    /**
     * A fetched catalog album takes precedence over one taken from a song.
     */
    fun getAlbum(id: String): AppleMusicAlbum? = albumsById[id] ?: albumsFromSongs[id]

    private fun isLibraryAlbumId(id: String) = id.startsWith("l.")
}
