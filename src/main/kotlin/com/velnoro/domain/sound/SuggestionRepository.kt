/*
 * Turns sound-similarity data into flows of suggestion ids and per-track analysis statuses. Both
 * observers combine the dev-options flag with the analysis service's failure count, so toggling
 * the flag or a new failure reruns the lookup. mapLatest cancels an unfinished lookup when inputs
 * change, and the work runs on Dispatchers.Default. loadSuggestions chooses the status: hidden
 * when disabled, a waiting, failed or cannot-analyze state for tracks missing from the profile
 * cache, and otherwise results resolved through the track repository.
 */
package com.velnoro.domain.sound

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest

class SuggestionRepository(
    private val featureFlags: DevOptionsFlagStateSource,
    private val analysisService: SoundAnalysisService,
    private val profileCache: SoundProfileCache,
    private val soundProfiles: SoundSimilarityRepository,
    private val trackRepository: TrackRepository,
) {
    
    fun getState(): StateFlow<SoundAnalysisProgress> = analysisService.state

    fun setCurrentTrack(trackId: Long) {
        analysisService.rememberTrack(trackId)
    }

    /** Observes only the ids of tracks similar to the given track, not their metadata. */
    fun observeSuggestionIds(trackId: Long): Flow<List<Long>> =
        combine(
            featureFlags.soundSimilarityEnabled,
            analysisService.failureCount
        ) { enabled, _ ->
            enabled
        }.mapLatest { enabled ->
            if (!enabled) return@mapLatest emptyList()
            // Emits at most 10 ids, or an empty list while the flag is off; distinctUntilChanged
            // drops repeats caused by failure-count ticks that leave the result unchanged.
            profileCache.findSimilarTracks(trackId, limit = 10).map { it.trackId }
        }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)

    /**
     * The failure count's value is discarded and only forces a recompute, while membership in
     * currentTrackIds becomes the analyzing flag of Waiting.
     */
    fun observeTrackState(track: EntangledTrack): Flow<SoundAnalysisStatus> = combine(
        featureFlags.soundSimilarityEnabled,
        analysisService.failureCount,
        analysisService.state
            .map { it.currentTrackIds.contains(track.trackId) }
            .distinctUntilChanged()
    ) { enabled, _, isCurrent ->
        enabled to isCurrent
    }
        .mapLatest { (enabled, isCurrent) ->
            loadSuggestions(
                track = track,
                enabled = enabled,
                isCurrent = isCurrent,
            )
        }
        .distinctUntilChanged()
        .flowOn(Dispatchers.Default)

    private suspend fun loadSuggestions(
        track: EntangledTrack,
        enabled: Boolean,
        isCurrent: Boolean,
    ): SoundAnalysisStatus {
        if (!enabled) return SoundAnalysisStatus.Hidden

        // If this track is already in our memory, we don't need to check the audio file
        if (!profileCache.containsTrack(track.trackId)) {
            if (!analysisService.hasAudio(track)) return SoundAnalysisStatus.CannotAnalyze
            
            val result = soundProfiles.loadResult(track.trackId)
            // A stored failure ends queueing once attempts reach three: attempts = 3 gives Failed,
            // while attempts = 2 queues the track again.
            if (result is AnalysisState.Failed && result.attempts >= 3) return SoundAnalysisStatus.Failed
            
            // An uncached track with audio is queued before Waiting is reported.
            analysisService.rememberTrack(track.trackId)
            return SoundAnalysisStatus.Waiting(analyzing = isCurrent)
        }

        // Twenty candidates are fetched so that up to 10 remain after dropping ids the track
        // repository does not return.
        val suggestions = profileCache.findSimilarTracks(track.trackId, limit = 20)
        val tracksByTrackId = trackRepository.getTracksByIds(suggestions.map { it.trackId })

        val similarTracks = suggestions.mapNotNull { suggestion ->
            val similarTrack = tracksByTrackId[suggestion.trackId] ?: return@mapNotNull null
            SimilarTrackItem(similarTrack, suggestion.similarity, isDistinct(track, similarTrack))
        }

        return SoundAnalysisStatus.Results(similarTracks.take(10))
    }

    companion object
}
