package com.velnoro.p3.domain.sync.enrichment

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.p3.logging.Logger2
import com.velnoro.sync.platform.spotify.ArtworkResolver
import com.velnoro.sync.platform.spotify.OEmbedResult
import com.velnoro.p3.platform.spotify.models.SpotifyIdentifiers
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Enrichment step that populates the track cover from the Spotify catalog
 * when the track has no cover data.
 *
 * Uses a lightweight in-memory concurrency guard to prevent duplicate fetches
 * for the same track.
 */
class CoverArtEnricher(
    private val catalog: ArtworkResolver,
    private val trackRepository: TrackRepository,
) {
    /**
     * Ids stay here after Found or PermanentMiss, so this instance fetches each track at most
     * once; only transient failures and exceptions remove them.
     */
    private val pendingTrackIds = mutableSetOf<Long>()
    private val mutex = Mutex()

    /**
     * Enriches the given track with cover art from Spotify when applicable.
     * @return true if cover art was successfully fetched and stored.
     */
    suspend fun enrichCover(track: EntangledTrack): Boolean {
        // Tracks that already have a cover, or no usable Spotify source, return false before any
        // fetch.
        if (!needsCoverEnrichment(track)) return false

        val spotifySource = findSpotifySource(track)
        val spotifyId = spotifySource?.idAtSource?.trim().orEmpty()
        if (spotifyId.isEmpty()) return false

        // Guard against overlapping fetches for the same track.
        if (!addPending(track.trackId)) return false

        return try {
            // The return value is whatever the repository write reports, not just whether artwork
            // was found.
            when (val result = catalog.resolveArtwork(spotifyId)) {
                is OEmbedResult.Found -> {
                    trackRepository.fillMissingTrackCover(track.trackId, result.url)
                }
                // The id stays pending, so later calls for this track on this instance return
                // false without a fetch.
                OEmbedResult.PermanentMiss -> false
                OEmbedResult.TransientFailure -> {
                    // Transient failures shouldn't count as enriched —
                    // release the pending guard so a later attempt can retry.
                    removePending(track.trackId)
                    false
                }
            }
        } catch (e: Exception) {
            // Secondary enrichment failure shouldn't fail the import.
            // Exclude CancellationException so structured concurrency works correctly.
            removePending(track.trackId)
            // The guard is released before the rethrow, so a cancelled fetch leaves the track
            // retryable.
            if (e is CancellationException) throw e
            Logger2.instance().warn("SpotifyCatalogArtwork") { coverFailureMessage(track, e) }
            false
        }
    }

    /**
     * Returns true when the track has no cover data and has at least one Spotify-backed,
     * addressable source (i.e., a non-local Spotify track ID).
     */
    private fun needsCoverEnrichment(track: EntangledTrack): Boolean {
        if (track.getCover() != null) return false
        return findSpotifySource(track) != null
    }

    /**
     * Finds the first Spotify-backed source that carries a fetchable (non-local) Spotify track ID.
     * Accepts both [Source.Spotify] and [Source.SpotifyCsv] because both carry standard Spotify IDs.
     */
    private fun findSpotifySource(track: EntangledTrack): TrackSource? {
        // The first matching source wins, so the order of sources2 decides which Spotify id is
        // fetched.
        return track.sources2.firstOrNull { source ->
            (source.source is Source.Spotify || source.source is Source.SpotifyCsv) &&
                source.idAtSource.isNotBlank() && !SpotifyIdentifiers.isLocalUri(source.idAtSource)
        }
    }

    /**
     * Atomically checks if the track is already pending and adds it if not.
     * @return true if the track was added (not already pending), false if duplicate.
     */
    private suspend fun addPending(trackId: Long): Boolean = mutex.withLock {
        // Set.add returns false for an id already present, so check and insert happen as one
        // locked step.
        pendingTrackIds.add(trackId)
    }

    private suspend fun removePending(trackId: Long) {
        mutex.withLock {
            pendingTrackIds.remove(trackId)
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private fun coverFailureMessage(track: EntangledTrack, e: Exception): String {
        return "Cover enrichment failed for track ${track.trackId}: ${e.message}"
    }
}
