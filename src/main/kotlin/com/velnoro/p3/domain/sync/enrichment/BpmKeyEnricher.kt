/*
 * Fills in a track's missing BPM or key by sending a TrackEnrichmentSubmission to a MatchSubmitter
 * and writing back whatever comes out through TrackRepository. enrichTrack first checks that data
 * is missing, then claims the track id in a mutex-guarded set, and then hands off to
 * submitEnrichment, which callers can also use directly.
 */
package com.velnoro.p3.domain.sync.enrichment

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.matchcache.MatchSubmitter
import com.velnoro.p3.platform.matchcache.TrackEnrichmentSubmission
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Fills missing BPM/key metadata for a single track.
 *
 * Tangle sources are not used as the lookup source. An in-flight guard keeps the
 * same track from being processed twice; a track id is only released again when
 * the attempt fails with an exception, so it can be retried.
 */
class BpmKeyEnricher(
    private val enrichmentService: MatchSubmitter,
    private val trackRepository: TrackRepository
) {
    /**
     * Shared across concurrent calls, so it is read and changed only while holding mutex.
     */
    private val inFlightTrackIds = mutableSetOf<Long>()
    private val mutex = Mutex()

    suspend fun enrichTrack(track: EntangledTrack): Boolean {
        if (!needsEnrichment(track)) return false
        // Set.add returns false when the id is already present, so a second call for the same
        // track returns false without submitting.
        if (!markInFlight(track.trackId)) return false
        return try {
            // If no source qualifies, type and idAtSource are sent as null and the lookup has only
            // the title, artists and duration to go on.
            val bpmKeySource = track.sources2.firstOrNull { ts ->
                ts.source.type.supportsBpmKey() &&
                    ts.source.type != SourceType.Tangle &&
                    !ts.idAtSource.isBlank()
            }

            submitEnrichment(
                trackId = track.trackId,
                type = bpmKeySource?.source?.type,
                idAtSource = bpmKeySource?.idAtSource,
                title = track.trackInfo.title.takeIf { it.isNotBlank() },
                artists = track.trackInfo.artists.map { it.name }.filter { it.isNotBlank() },
                duration = track.trackInfo.duration?.toLong()
            )
        } catch (e: Exception) {
            // The id is released before a CancellationException is rethrown, so a cancelled
            // attempt can also be retried.
            clearInFlight(track.trackId)
            if (e is CancellationException) throw e
            Logger2.get().warn("BpmKeyEnrichment") { describeFailure(track, e) }
            false
        }
    }

    suspend fun submitEnrichment(
        trackId: Long,
        type: SourceType?,
        idAtSource: String?,
        title: String?,
        artists: List<String>,
        duration: Long?
    ): Boolean {
        val result = enrichmentService.enrichTrack(
            TrackEnrichmentSubmission(type, idAtSource, title, artists, duration)
        ) ?: return false

        // Neither value usable counts as no enrichment: a bpm of null with a key of "" returns
        // false without touching the repository.
        if (result.bpm == null && result.key.isNullOrBlank()) return false

        return trackRepository.fillMissingTrackBpmKey(trackId, result.bpm, result.key)
    }

    private fun needsEnrichment(track: EntangledTrack): Boolean {
        // Either gap is enough, so a track with bpm 128 but a blank key still qualifies.
        return track.trackInfo.bpm == null || track.trackInfo.key.isNullOrBlank()
    }

    private suspend fun markInFlight(trackId: Long): Boolean = mutex.withLock {
        inFlightTrackIds.add(trackId)
    }

    private suspend fun clearInFlight(trackId: Long) {
        mutex.withLock {
            inFlightTrackIds.remove(trackId)
        }
    }

    private fun describeFailure(track: EntangledTrack, e: Exception): String {
        return "BPM/key enrichment failed for track ${track.trackId}: ${e.message}"
    }
}
