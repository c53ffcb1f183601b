/*
 * Resolves release dates and record labels for tracks, given a map of source track ids to album
 * ids. Each distinct album id is queued in the album cache, then the queue is processed, and only
 * after that are albums read back. Each album is parsed with the track mapper.
 */
package com.velnoro.p3.platform.spotify.mapper

import com.velnoro.p3.domain.sync.enrichment.TrackKeyLookup
import com.velnoro.p3.domain.sync.enrichment.TrackMetadataUpdate
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.spotify.cache.AlbumCache

class SpotifyAlbumEnricher(
    private val client: AlbumCache,
    private val mapper: SpotifyTrackMapper,
    private val settings: Logger2 = Logger2.instance()
) : TrackKeyLookup {
    override suspend fun lookupKeys(keys: Map<String, String>): Map<String, TrackMetadataUpdate> {
        val uniqueAlbumIds = keys.values.distinct()
        uniqueAlbumIds.forEach { client.enqueue(it) }
        // Must run after every id is enqueued and before any getAlbum call, so that each album is
        // fetched at most once per call. Shared albums cost one fetch: three tracks on two albums
        // queue two ids.
        client.processQueue()

        val results = mutableMapOf<String, TrackMetadataUpdate>().apply {
            keys.forEach { (idAtSource, albumId) ->
                val album = client.getAlbum(albumId) ?: return@forEach
                val releaseDate = mapper.parseReleaseDate(album)
                val label = album.label?.takeIf { it.isNotBlank() }
                // A track is left out of the result when its album is absent or yields neither a
                // date nor a non-blank label, so the result can be smaller than the input.
                if (releaseDate == null && label == null) return@forEach
                put(idAtSource, TrackMetadataUpdate(releaseDate, label))
            }
        }

        settings.info { "Resolved enrichments for ${results.size} / ${keys.size} tracks from ${uniqueAlbumIds.size} album(s)" }
        return results
    }
}
