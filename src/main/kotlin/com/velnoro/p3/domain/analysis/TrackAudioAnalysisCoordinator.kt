/*
 * Runs audio analysis of Bandcamp source tracks along two paths that share one analyzer: a batch
 * job that works through every eligible candidate, and a playback job that drains tracks requested
 * during playback. Both paths end in analyzeSourceTrack, which claims the track id in
 * analyzingIds, re-checks eligibility, retries failed analyses, writes the filled bpm and key, and
 * collects an observation that its caller submits in a finally block. While a batch is active,
 * playback requests go into pendingQueue and the batch loop takes them first; once no batch is
 * running, they start or feed the playback drain. Progress goes to one StateFlow, and playback
 * updates are dropped while a batch runs. Only one batch runs at a time, so replacing it needs
 * cancelAll before startBatchAnalysis.
 */
package com.velnoro.p3.domain.analysis

import com.velnoro.p3.data.room.BackgroundWrites
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.domain.playback.cache.PlaybackEngine
import com.velnoro.p3.domain.playback.cache.toBandcampUri
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.matchcache.MatchSubmitter
import com.velnoro.p3.platform.matchcache.MetadataObservationSubmission
import com.velnoro.p3.platform.matchcache.MetadataObservationSubmitter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The default scope uses a SupervisorJob, so a failing batch, drain or lookup coroutine does not
 * cancel its siblings or the scope.
 */
class TrackAudioAnalysisCoordinator(
    private val trackRepository: TrackRepository,
    private val analysisEngine: AudioAnalyzer,
    private val playbackGate: PlaybackEngine,
    private val metadataSubmitter: MetadataObservationSubmitter = MetadataObservationSubmitter(MatchSubmitter.NoOpMatchSubmitter),
    private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + BackgroundWrites),
    private val logger: Logger2 = Logger2.instance()
) {
    /**
     * Holds the latest progress of whichever path last published, starting at Idle; consumers see
     * only the current value, not a history.
     */
    private val _status = MutableStateFlow<AudioAnalysisProgress>(
        AudioAnalysisProgress.Idle()
    )
    val status: StateFlow<AudioAnalysisProgress> = _status.asStateFlow()

    /**
     * Ids of source tracks being analyzed right now by either job; every access is synchronized on
     * the set, and analyzeSourceTrack removes its id in a finally block, so an id stays here only
     * while its analysis runs.
     */
    private val analyzingIds = mutableSetOf<Long>()
    /**
     * Set only by startBatchAnalysis; a finished or cancelled job stays referenced but reads as
     * not running.
     */
    private var batchJob: Job? = null
    /**
     * Set only when enqueueSourceTrack starts a new drain, so at most one drain coroutine is
     * started while the previous one is still active.
     */
    private var playbackJob: Job? = null
    /**
     * Playback requests waiting for a running job; guarded by synchronizing on the deque itself,
     * holds each source track id at most once, and is consumed front first.
     */
    private val pendingQueue = ArrayDeque<TrackAudioAnalysisCandidate>()

    /**
     * True from launch until the batch coroutine completes or is cancelled, including while code
     * inside that same coroutine checks it.
     */
    private val isBatchRunning: Boolean
        get() = batchJob?.isActive == true

    /**
     * Counts the Bandcamp source tracks that are currently eligible for audio analysis.
     */
    suspend fun countEligibleTracks(enabledSourceScope: Source.Bandcamp?): Int {
        // Only the size is used; the count is logged with the same wording whichever caller asks.
        val eligible = trackRepository.findEligibleBandcampAudioAnalysisCandidates(enabledSourceScope)
        logger.info("TrackAudioAnalysisService") { countMessage(eligible.size) }
        return eligible.size
    }

    /**
     * Starts batch analysis for eligible enabled source tracks.
     *
     * No-ops (with a logged message) if a batch is already running. Callers that
     * need to replace an in-flight batch must call [cancelAll] first.
     */
    fun startBatchAnalysis(enabledSourceScope: Source.Bandcamp?, trigger: TrackAudioAnalysisTrigger) {
        if (isBatchRunning) {
            logger.info("TrackAudioAnalysisService") { batchBusyMessage(trigger) }
            return
        }
        // The candidate list is loaded inside the coroutine, so it reflects the repository when
        // the job starts running, not when this method was called.
        batchJob = coroutineScope.launch {
            val eligible = trackRepository.findEligibleBandcampAudioAnalysisCandidates(enabledSourceScope)
            logger.info("TrackAudioAnalysisService") {
                "Starting batch analysis: ${eligible.size} eligible candidate(s), trigger=$trigger"
            }
            analyzeBatch(eligible, trigger)
        }
    }

    /**
     * Cancels both the batch job and any active playback analysis job.
     */
    fun cancelAll() {
        logger.info("TrackAudioAnalysisService") { cancellingMessage() }
        // Clearing the queue first means requests that were waiting are dropped, rather than
        // picked up later by a new batch or drain.
        synchronized(pendingQueue) { pendingQueue.clear() }
        // Cancellation reaches the running analysis, which publishes Cancelled and rethrows; the
        // batch's finally block still submits the observations collected so far.
        batchJob?.cancel()
        playbackJob?.cancel()
    }

    suspend fun analyzeBatch(
        candidates: List<TrackAudioAnalysisCandidate>,
        trigger: TrackAudioAnalysisTrigger
    ) {
        // A mutable copy, so that queued entries can remove their duplicate without touching the
        // caller's list.
        val remaining = candidates.toMutableList()
        // Source track ids already taken in this call; an id taken a second time is skipped
        // without advancing the completed count.
        val seen = mutableSetOf<Long>()
        var completed = 0
        // Starts at the candidate count and grows by one for each queued track not in the original
        // list. Example: candidates A, B, C give total 3; if D is queued after A, D runs as 2/4;
        // if B is queued instead, B runs as 2/3 and is not taken again from remaining.
        var total = remaining.size
        // Successful analyses of this batch are collected and submitted together
        // once the batch ends, also when it is cancelled.
        val pendingObservations = mutableListOf<MetadataObservationSubmission>()
        try {
            while (true) {
                // Playback-opportunistic queue takes priority over the original batch,
                // but we drain from the same total so progress keeps moving.
                val queued = synchronized(pendingQueue) { pendingQueue.removeFirstOrNull() }
                if (queued != null) {
                    // The queued entry replaces its copy among the remaining candidates.
                    remaining.removeAll { it.sourceTrackId == queued.sourceTrackId }
                }
                // The loop ends only when both the queue and the remaining list are empty; a track
                // queued just before that check is still picked up.
                val candidate = queued ?: remaining.removeFirstOrNull() ?: break

                // Deduplicate: skip if already seen in this batch (could come from both batch and queue).
                if (!seen.add(candidate.sourceTrackId)) continue

                // Because the queue is read before the remaining list, a queued track always runs
                // before the next original candidate.
                val isQueued = queued != null

                // If this candidate was queued mid-batch and isn't in the original list,
                // it adds to the total — progress numbers stay coherent.
                val isNewDiscovery = isQueued && candidates.none { it.sourceTrackId == candidate.sourceTrackId }
                if (isNewDiscovery) total += 1

                // Index is one past the tracks already processed, so skipped duplicates leave no
                // gap in the numbering; Skipped and Failed outcomes still advance it.
                val index = completed + 1
                analyzeSourceTrack(candidate, trigger, index, total, pendingObservations)
                completed = index
            }
        } finally {
            // Submit whatever succeeded so far, even if the batch was cancelled mid-flight.
            metadataSubmitter.submitObservations(pendingObservations)
        }
    }

    /**
     * Enqueues a source track for analysis triggered by playback.
     * Opportunistic: returns immediately without waiting for the result.
     */
    fun enqueueSourceTrack(sourceTrack: TrackAudioAnalysisCandidate) {
        // A track already being analyzed by either job is dropped here without logging and is not
        // queued.
        if (synchronized(analyzingIds) { analyzingIds.contains(sourceTrack.sourceTrackId) }) return
        // When neither job is active, the request starts a new drain coroutine; otherwise it is
        // queued for whichever job is running.
        if (!isBatchRunning && playbackJob?.isActive != true) {
            // Each track in this drain runs with the PLAYBACK trigger and index 1 of 1, so
            // progress shows only the current track, never a running count.
            playbackJob = coroutineScope.launch {
                var next: TrackAudioAnalysisCandidate? = sourceTrack
                // The outer loop runs one submission per inner drain; a cancellation leaves both
                // loops through the finally block without polling again.
                while (next != null) {
                    // The drained entries are collected and submitted together once the
                    // queue runs dry, also when the drain is cancelled.
                    val pendingObservations = mutableListOf<MetadataObservationSubmission>()
                    try {
                        while (next != null) {
                            analyzeSourceTrack(
                                sourceTrack = next,
                                trigger = TrackAudioAnalysisTrigger.PLAYBACK,
                                index = 1,
                                total = 1,
                                pendingObservations = pendingObservations
                            )
                            // Returns null once a batch has started, so the drain stops and the
                            // batch loop takes the remaining queued entries instead.
                            next = pollQueuedTrack()
                        }
                    } finally {
                        metadataSubmitter.submitObservations(pendingObservations)
                    }
                    // Entries queued while submitting start another drain.
                    next = pollQueuedTrack()
                }
            }
            return
        }
        // The duplicate check and insert share one lock, so a track id is not queued twice even
        // under concurrent callers.
        synchronized(pendingQueue) {
            if (pendingQueue.none { it.sourceTrackId == sourceTrack.sourceTrackId }) {
                // Inserted at the front, so the most recent playback request is analyzed before
                // older queued ones.
                pendingQueue.addFirst(sourceTrack)
            }
        }
        logger.info("TrackAudioAnalysisService") { queuedMessage(sourceTrack) }
    }

    /**
     * Requests playback-triggered analysis for a parent track. Resolves the eligible
     * source-track candidate at launch time, then enqueues it.
     */
    fun analyzeForPlayback(parentTrackId: Long) {
        // The lookup runs in the background, so callers return at once and an ineligible parent
        // only produces a debug log.
        coroutineScope.launch {
            // No source scope is passed here, unlike the batch path, which passes the caller's
            // scope.
            val eligible = trackRepository.findEligibleBandcampAudioAnalysisCandidates()
            // If several eligible source tracks share this parent, only the first in the returned
            // order is analyzed.
            val sourceTrack = eligible.firstOrNull { it.parentTrackId == parentTrackId }
            if (sourceTrack == null) {
                logger.debug("TrackAudioAnalysisService") {
                    playbackOpportunisticMessage(parentTrackId)
                }
                return@launch
            }
            enqueueSourceTrack(sourceTrack)
        }
    }

    /**
     * Analyzes a single source track if it is still eligible and not already being analyzed.
     * Emits status updates (Analyzing → Completed/Skipped/Failed/Cancelled) throughout.
     */
    private suspend fun analyzeSourceTrack(
        sourceTrack: TrackAudioAnalysisCandidate,
        trigger: TrackAudioAnalysisTrigger,
        index: Int,
        total: Int,
        pendingObservations: MutableList<MetadataObservationSubmission>
    ) {
        // add returns false when another job already holds this id, which happens when the batch
        // and playback paths pick the same track at the same time.
        if (!synchronized(analyzingIds) { analyzingIds.add(sourceTrack.sourceTrackId) }) {
            logger.debug("TrackAudioAnalysisService") { alreadyAnalyzingMessage(sourceTrack) }
            publishState(AudioAnalysisProgress.Skipped(
                parentTrackId = sourceTrack.parentTrackId,
                sourceTrackId = sourceTrack.sourceTrackId,
                processedCount = index,
                totalCount = total,
                missingFields = sourceTrack.missingFields,
                reason = "Already analyzing"
            ), trigger)
            return
        }
        // Everything from here runs while the id is held, and the finally block releases it on
        // every exit path, including cancellation.
        try {
            // Re-check eligibility before starting work.
            val stillEligible = trackRepository
                .findEligibleBandcampAudioAnalysisCandidates()
                .any { it.sourceTrackId == sourceTrack.sourceTrackId }
            if (stillEligible) {
                logger.info("TrackAudioAnalysisService") { analyzingMessage(sourceTrack, trigger, index, total) }
                publishState(AudioAnalysisProgress.Analyzing(
                    parentTrackId = sourceTrack.parentTrackId,
                    sourceTrackId = sourceTrack.sourceTrackId,
                    processedCount = index,
                    totalCount = total,
                    missingFields = sourceTrack.missingFields
                ), trigger)
                // Returns after the first attempt that is not FAILED, or with the third FAILED
                // result; cancellation is not caught there and propagates into the catch below.
                val analysis = analyzeWithRetries(sourceTrack, trigger)
                when (analysis.status) {
                    AudioAnalysisResultStatus.SUCCESS -> {
                        // Fill only the fields missing locally, then collect the observation
                        // for the metadata submission.
                        trackRepository.fillMissingSourceTrackAudioAnalysis(
                            sourceTrackId = sourceTrack.sourceTrackId,
                            bpm = analysis.bpm,
                            key = analysis.key
                        )
                        // The observation is keyed by idAtSource, not by the local sourceTrackId,
                        // and is submitted only when the calling batch or drain finishes.
                        pendingObservations += MetadataObservationSubmission(
                            sourceType = SourceType.Bandcamp,
                            sourceTrackId = sourceTrack.idAtSource,
                            bpm = analysis.bpm,
                            key = analysis.key
                        )
                        logger.info("TrackAudioAnalysisService") { completedMessage(sourceTrack, analysis) }
                        publishState(AudioAnalysisProgress.Completed(
                            parentTrackId = sourceTrack.parentTrackId,
                            sourceTrackId = sourceTrack.sourceTrackId,
                            processedCount = index,
                            totalCount = total,
                            missingFields = sourceTrack.missingFields
                        ), trigger)
                    }

                    // NO_RESULT is never retried and is shown as Skipped with the analyzer's
                    // reason.
                    AudioAnalysisResultStatus.NO_RESULT -> {
                        logger.info("TrackAudioAnalysisService") { noResultMessage(sourceTrack, analysis) }
                        publishState(AudioAnalysisProgress.Skipped(
                            parentTrackId = sourceTrack.parentTrackId,
                            sourceTrackId = sourceTrack.sourceTrackId,
                            processedCount = index,
                            totalCount = total,
                            missingFields = sourceTrack.missingFields,
                            reason = analysis.failureReason
                        ), trigger)
                    }

                    // Reached only after all three attempts returned FAILED, which is why the
                    // message reports three attempts.
                    AudioAnalysisResultStatus.FAILED -> {
                        logger.warn("TrackAudioAnalysisService") { failedMessage(sourceTrack, analysis) }
                        publishState(AudioAnalysisProgress.Failed(
                            parentTrackId = sourceTrack.parentTrackId,
                            sourceTrackId = sourceTrack.sourceTrackId,
                            processedCount = index,
                            totalCount = total,
                            missingFields = sourceTrack.missingFields,
                            reason = analysis.failureReason
                        ), trigger)
                    }
                }
            } else {
                logger.debug("TrackAudioAnalysisService") { noLongerEligibleMessage(sourceTrack) }
                publishState(AudioAnalysisProgress.Skipped(
                    parentTrackId = sourceTrack.parentTrackId,
                    sourceTrackId = sourceTrack.sourceTrackId,
                    processedCount = index,
                    totalCount = total,
                    missingFields = sourceTrack.missingFields,
                    reason = "No longer eligible"
                ), trigger)
            }
        } catch (e: CancellationException) {
            // Publishing Cancelled before rethrowing leaves the status showing which track was
            // interrupted; for playback analysis during a batch it is dropped like other playback
            // updates.
            logger.info("TrackAudioAnalysisService") { cancelledMessage(sourceTrack) }
            publishState(AudioAnalysisProgress.Cancelled(
                parentTrackId = sourceTrack.parentTrackId,
                sourceTrackId = sourceTrack.sourceTrackId,
                processedCount = index,
                totalCount = total,
                missingFields = sourceTrack.missingFields
            ), trigger)
            // Rethrowing keeps the coroutine cancelled, so the calling loop stops instead of
            // moving on to the next track.
            throw e
        } finally {
            // Released even after Skipped, Failed or a thrown exception, so a later request for
            // the same track is not turned away as already analyzing.
            synchronized(analyzingIds) { analyzingIds.remove(sourceTrack.sourceTrackId) }
        }
    }

    /**
     * Makes up to three attempts with analysisRetryDelay between them and no delay after the last;
     * only FAILED results are retried.
     */
    private suspend fun analyzeWithRetries(
        sourceTrack: TrackAudioAnalysisCandidate,
        trigger: TrackAudioAnalysisTrigger
    ): AudioAnalysisResult {
        // Replaced by the first attempt's result, since the repeat always runs at least once.
        var last = AudioAnalysisResult(
            status = AudioAnalysisResultStatus.FAILED,
            failureReason = "Analysis did not run"
        )
        // attempt is zero-based, so attempts 0 and 1 may be followed by a retry and attempt 2 is
        // final.
        repeat(3) { attempt ->
            last = when (trigger) {
                TrackAudioAnalysisTrigger.PLAYBACK -> runSingleAnalysis(sourceTrack, trigger)
                TrackAudioAnalysisTrigger.POST_SYNC_ONCE,
                TrackAudioAnalysisTrigger.POST_SYNC_AUTO,
                TrackAudioAnalysisTrigger.MANUAL -> runGuardedAnalysis(sourceTrack, trigger)
            }
            // SUCCESS and NO_RESULT both end the retries at once.
            if (last.status != AudioAnalysisResultStatus.FAILED) return last
            if (attempt < 3 - 1) {
                logger.info("TrackAudioAnalysisService") {
                    retryMessage(sourceTrack, attempt, last)
                }
                // delay is a suspension point, so cancelAll during the wait cancels the track
                // without another attempt.
                delay(TimingConstants.analysisRetryDelay)
            }
        }
        return last
    }

    // Background analysis defers to a playback download: the gate watches the
    // playback buffer state, logs when analysis has to step aside, and runs the
    // single analysis through it.
    private suspend fun runGuardedAnalysis(
        sourceTrack: TrackAudioAnalysisCandidate,
        trigger: TrackAudioAnalysisTrigger
    ): AudioAnalysisResult = AudioAnalysisRaceUtil.awaitIdleThenRace(
        state = playbackGate.bufferState,
        onIdle = { logger.info("TrackAudioAnalysisService") { playbackDownloadMessage(sourceTrack) } },
        race = { runSingleAnalysis(sourceTrack, trigger) }
    )

    /**
     * Turns a null result or any exception into an AudioAnalysisResult, so callers only branch on
     * status; cancellation is the one exception passed through.
     */
    private suspend fun runSingleAnalysis(
        sourceTrack: TrackAudioAnalysisCandidate,
        trigger: TrackAudioAnalysisTrigger
    ): AudioAnalysisResult {
        return try {
            // When the playback engine gives no key, the candidate's own audio URL is passed to
            // the analyzer.
            val playbackSourceKey = resolvePlaybackKey(sourceTrack, trigger) ?: sourceTrack.audioUrl
            analysisEngine.analyze(
                AudioAnalysisRequest(
                    audioUrl = playbackSourceKey,
                    parentTrackId = sourceTrack.parentTrackId,
                    sourceTrackId = sourceTrack.sourceTrackId,
                    requestedFields = sourceTrack.missingFields,
                    trigger = trigger
                )
            ) ?: AudioAnalysisResult(
                status = AudioAnalysisResultStatus.NO_RESULT,
                failureReason = "Analyzer returned no result"
            )
        } catch (e: CancellationException) {
            // Rethrown before the general Exception catch, so cancellation is not recorded as
            // FAILED and retried.
            throw e
        } catch (e: Exception) {
            // The exception message may be null, in which case the reported reason is null.
            AudioAnalysisResult(
                status = AudioAnalysisResultStatus.FAILED,
                failureReason = e.message
            )
        }
    }

    // Loads the candidate's Bandcamp URI through the playback engine. Playback-triggered
    // loads look the key up from the candidate's audio URL.
    private suspend fun resolvePlaybackKey(
        sourceTrack: TrackAudioAnalysisCandidate,
        trigger: TrackAudioAnalysisTrigger
    ): String? {
        // The same Bandcamp URI built from idAtSource is used for every trigger; only the load
        // call differs.
        val analysisPlaybackSource = sourceTrack.idAtSource.toBandcampUri()
        // Any exception thrown by the engine's load reaches the catch in runSingleAnalysis and
        // becomes a FAILED attempt.
        return when (trigger) {
            TrackAudioAnalysisTrigger.PLAYBACK ->
                playbackGate.loadWith(analysisPlaybackSource) {
                    sourceTrack.audioUrl
                }

            TrackAudioAnalysisTrigger.POST_SYNC_ONCE,
            TrackAudioAnalysisTrigger.POST_SYNC_AUTO,
            TrackAudioAnalysisTrigger.MANUAL -> playbackGate.load(analysisPlaybackSource)
        }
    }

    /**
     * Polls the next item from the pending playback queue without blocking.
     * Returns null if the queue is empty, or if a batch is running (should not drain mid-batch).
     */
    private fun pollQueuedTrack(): TrackAudioAnalysisCandidate? {
        // The lock is taken only when no batch is running, so during a batch the queue is left for
        // the batch loop.
        return if (isBatchRunning) null else synchronized(pendingQueue) { pendingQueue.removeFirstOrNull() }
    }

    private fun publishState(state: AudioAnalysisProgress, trigger: TrackAudioAnalysisTrigger) {
        // Playback-triggered updates do not replace the status while a batch is running.
        if (trigger == TrackAudioAnalysisTrigger.PLAYBACK && isBatchRunning) return
        // Non-playback triggers always replace the status, so a batch's progress is never hidden
        // by playback activity.
        _status.value = state
    }

    /**
     * The text names a Bandcamp sync even when another caller requests the count.
     */
    private fun countMessage(count: Int): String =
        "Eligible audio-analysis count after Bandcamp sync: $count"

    private fun batchBusyMessage(trigger: TrackAudioAnalysisTrigger): String =
        "Batch analysis already running, skipping new request (trigger=$trigger)"

    private fun cancellingMessage(): String = "Cancelling in-progress audio analysis"

    private fun alreadyAnalyzingMessage(candidate: TrackAudioAnalysisCandidate): String =
        "Skipping source track ${candidate.sourceTrackId}: already analyzing"

    private fun queuedMessage(candidate: TrackAudioAnalysisCandidate): String =
        "Analysis running; playback request queued (sourceTrack=${candidate.sourceTrackId})"

    private fun noLongerEligibleMessage(candidate: TrackAudioAnalysisCandidate): String =
        "Skipping source track ${candidate.sourceTrackId}: no longer eligible"

    private fun analyzingMessage(
        candidate: TrackAudioAnalysisCandidate,
        trigger: TrackAudioAnalysisTrigger,
        completed: Int,
        total: Int
    ): String =
        "Analyzing source track ${candidate.sourceTrackId} (parent ${candidate.parentTrackId}), " +
                "trigger=$trigger, missingFields=${candidate.missingFields} [$completed/$total]"

    private fun completedMessage(candidate: TrackAudioAnalysisCandidate, result: AudioAnalysisResult): String =
        "Completed analysis for source track ${candidate.sourceTrackId}: bpm=${result.bpm}, key=${result.key}"

    private fun noResultMessage(candidate: TrackAudioAnalysisCandidate, result: AudioAnalysisResult): String =
        "No result for source track ${candidate.sourceTrackId}: ${result.failureReason}"

    /**
     * The attempt count is fixed at three, matching the retry limit in analyzeWithRetries.
     */
    private fun failedMessage(candidate: TrackAudioAnalysisCandidate, result: AudioAnalysisResult): String =
        "Analysis failed for source track ${candidate.sourceTrackId} after " +
                "3 attempt(s): ${result.failureReason}"

    private fun cancelledMessage(candidate: TrackAudioAnalysisCandidate): String =
        "Analysis cancelled for source track ${candidate.sourceTrackId}"

    /**
     * attempt is the zero-based number of the attempt that failed, so adding 2 gives the attempt
     * about to start; attempt 0 failing logs attempt 2/3.
     */
    private fun retryMessage(
        candidate: TrackAudioAnalysisCandidate,
        attempt: Int,
        result: AudioAnalysisResult
    ): String =
        "Retrying analysis for source track ${candidate.sourceTrackId} " +
                "(attempt ${attempt + 2}/3) after failure: " +
                "${result.failureReason}"

    private fun playbackDownloadMessage(candidate: TrackAudioAnalysisCandidate): String =
        "Playback is downloading a track; analysis of source track ${candidate.sourceTrackId} " +
                "steps aside and restarts once it has arrived"

    private fun playbackOpportunisticMessage(parentTrackId: Long): String =
        "Playback-opportunistic analysis: parent track $parentTrackId is not eligible"
}
