package com.velnoro.domain.sound

import com.velnoro.p3.domain.playback.state.PlaybackSourceId
import com.velnoro.p3.domain.playback.state.PlaybackStateFacade
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

/** The on-device analysis state shown to the user. */
enum class SoundPipelineState { Idle, Analyzing, Ready, Unavailable }

/** A snapshot of on-device analysis progress and user-blocking constraints to show. */
data class SoundAnalysisProgress(
    val canAnalyze: Boolean,
    val state: SoundPipelineState,
    val completedTracks: Int,
    val pendingTracks: Int, // not yet started
    val activeTracks: Int, // currently analyzing
    val eligibleTracks: Int,
    val analysisInitiatedWithCellularData: Boolean = false,
    val analysisRequiresSupportedDevice: Boolean = false,
    // Per-feature counts for the sound and links track sets.
    val soundCounts: AnalysisFeatureCounts? = null,
    val linksCounts: AnalysisFeatureCounts? = null,
) {
    companion object {
        fun idle(): SoundAnalysisProgress =
            SoundAnalysisProgress(
                canAnalyze = false,
                state = SoundPipelineState.Idle,
                completedTracks = 0,
                pendingTracks = 0,
                activeTracks = 0,
                eligibleTracks = 0,
            )
    }
}

/**
 * Runs on-device sound analysis for tracks, producing the outputs the user has enabled, and publishes progress.
 */
class SoundAnalysisService(
    private val trackRepository: TrackRepository,
    private val playbackState: PlaybackStateFacade,
    private val analyzer: SoundAnalyzer,
    private val inFlight: TrackLocalPathRegistry,
    private val consent: AnalysisConsent,
) {

    private val state = MutableStateFlow(SoundAnalysisProgress.idle())
    /**
     * Conflated and primed with one signal, so the first loop pass runs without an outside wake,
     * and repeated requests collapse into one pending pass.
     */
    private val wakeUp = Channel<Unit>(Channel.CONFLATED).also { it.trySend(Unit) }
    /**
     * Holds the ids of the current batch that have not started yet; each id is removed just before
     * its track is analyzed.
     */
    private val queuedTrackIds = mutableSetOf<Long>()
    private var requestedOutputs: Set<SoundAnalysisOutput> = emptySet()

    /** The current analysis progress and user-blocking constraints for display. */
    fun progress(): SoundAnalysisProgress = state.value

    /** Runs analysis while at least one output is enabled, restarting whenever the enabled outputs change. */
    suspend fun watch() {
        // collectLatest cancels the running loop and its source observer whenever the enabled set
        // changes, then restarts with the new set.
        combine(consent.soundEnabled, consent.linksEnabled) { soundOn, linksOn ->
            buildSet {
                if (soundOn) add(SoundAnalysisOutput.PROFILE)
                if (linksOn) add(SoundAnalysisOutput.FINGERPRINT)
            }
        }.collectLatest { outputs ->
            if (outputs.isEmpty()) {
                // With both outputs off, no loop runs and the published progress goes back to
                // idle.
                state.value = SoundAnalysisProgress.idle()
                return@collectLatest
            }
            requestedOutputs = outputs
            coroutineScope {
                launch {
                    // drop(1) skips the first emission because the primed wake already triggers
                    // the first pass; debounce merges bursts of source changes into one wake.
                    trackRepository.observeSourceChanges().drop(1).debounce(SoundDurations.observeDebounce()).collect { requestAnalysis() }
                }
                runAnalysisLoop()
            }
        }
    }

    private fun requestAnalysis() {
        wakeUp.trySend(Unit)
    }

    /** The serialized run-on-demand loop, woken by work-needed changes. */
    private suspend fun runAnalysisLoop() {
        var failed = false
        while (true) {
            if (failed) {
                // After a failed pass, retry once the pause ends even if nothing wakes the loop.
                withTimeoutOrNull(SoundDurations.retryDelay()) { wakeUp.receive() }
            } else {
                // Without a failure, the loop waits indefinitely for a wake.
                select<Unit> { wakeUp.onReceive { } }
            }
            failed = false
            val batch = trackRepository.pendingSoundTracks(requestedOutputs)
            batch.mapTo(queuedTrackIds) { it.trackId }
            batch.asFlow().onEach { track ->
                queuedTrackIds.remove(track.trackId)
                // One failing track does not stop the batch; the rest still run, and the next pass
                // starts after the retry delay.
                if (!analyzeAndRecord(track)) failed = true
            }.collect()
        }
    }

    /** Analyzes one track into the requested outputs and records the result; returns true on success. */
    private suspend fun analyzeAndRecord(track: TrackReference): Boolean {
        val outputs = requestedOutputs
        val fallbackLink = track.entry.link
        // Prefer the source kind declared first; among equal kinds, the newest entry.
        val source = track.sources
            .sortedWith(compareBy<Pair<Long, AudioSource>> { it.second.kind.ordinal }.thenByDescending { it.first })
            .firstOrNull()?.second ?: return false
        // A track without sources returned false above without recording any state, so it also
        // causes the timed retry.
        val result = inFlight.runActive(track.trackId) {
            // Uses the local file only when the source has a playback id and the facade resolves a
            // path; otherwise it uses the entry link.
            val localPath = source.playbackId?.let { playbackState.localPath(PlaybackSourceId(it)) }
            analyzer.analyze(SoundAnalysisRequest(localPath ?: fallbackLink, source.kind, outputs = outputs))
        }
        return when (result) {
            is SoundAnalysisResult.Success -> {
                // A null profile keeps any earlier profile.
                trackRepository.updateSoundState(track.trackId) {
                    it.copy(
                        embeddingProfile = result.profile ?: it.embeddingProfile, analyzedAt = System.currentTimeMillis(),
                        analyzedSeconds = result.analyzedSeconds,
                        completionState = CompletionState.Done, lastError = null,
                    )
                }
                // Persist the links fingerprint only when that output was produced.
                result.fingerprint?.let { fingerprint ->
                    trackRepository.updateSoundState(track.trackId) { it.copy(fingerprint = fingerprint) }
                }
                true
            }
            is SoundAnalysisResult.Failure -> {
                trackRepository.updateSoundState(track.trackId) { it.copy(completionState = CompletionState.Failed, lastError = result.reason) }
                false
            }
            is SoundAnalysisResult.Unavailable -> {
                // This is recorded the same way as Failure, so modelUnavailable is not stored.
                trackRepository.updateSoundState(track.trackId) { it.copy(completionState = CompletionState.Failed, lastError = result.reason) }
                false
            }
        }
    }
}
