/*
 * Runs audio analysis over the library in the background while the sound-similarity and
 * fingerprint flags decide which outputs to produce. start() watches the two flags and restarts
 * runAnalysisLoop whenever the enabled set changes. The loop fills an insertion-ordered queue from
 * the library via refresh, and launchReady turns queue entries into worker coroutines up to a
 * concurrency limit. Workers only send a FinishedAnalysis to resultChannel; the loop saves or
 * counts each result in analyzeAndRecord. Callers wake the loop through a conflated channel from
 * rememberTrack, setPaused and markReady, and progress is exposed through the state flow that
 * publish writes.
 */
package com.velnoro.domain.sound

import arrow.core.Either
import com.velnoro.p3.domain.analysis.AudioAnalysisRaceUtil
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.filtering.FilterGroup
import com.velnoro.app.domain.filtering.LogicalOperator
import com.velnoro.p3.domain.fingerprint.FingerprintRepository
import com.velnoro.p3.domain.playback.cache.PlaybackEngine
import com.velnoro.p3.logging.Logger2
import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Analyzes library tracks in the background with a limited number of workers.
 * Apple Music preview URLs are resolved in batches of up to 25.
 */
class SoundAnalysisService(
    private val features: DevOptionsFlagStateSource,
    private val analyzer: LayoutStrategy,
    private val previewUrlResolver: LabelTranslator,
    private val soundProfiles: SoundSimilarityRepository,
    private val fingerprinter: FingerprintRepository,
    private val profileCache: SoundProfileCache,
    private val audioResolver: SoundAudioResolver,
    private val trackRepository: TrackRepository,
    private val audioCache: PlaybackEngine,
    private val scope: CoroutineScope,
    private val logger: Logger2,
    private val maxConcurrent: Int,
) {
    private val mutableState = MutableStateFlow(SoundAnalysisProgress.empty())
    val state: StateFlow<SoundAnalysisProgress> = mutableState.asStateFlow()
    private val mutableFailureCount = MutableStateFlow(0)
    val failureCount: StateFlow<Int> = mutableFailureCount.asStateFlow()
    private val mutableSavedFingerprintCount = MutableStateFlow(0)
    val savedFingerprintCount: StateFlow<Int> = mutableSavedFingerprintCount.asStateFlow()
    /**
     * The set of outputs currently enabled; it is read by prepare, refresh and the loop's
     * profile-cache step.
     */
    @Volatile private var outputs: Set<SoundAnalysisOutput> = emptySet()
    /**
     * Tracks to analyze ahead of the queue, newest first, holding at most RECENT_TRACKS_MAX ids.
     */
    private val recentTrackIds = MutableStateFlow<List<Long>>(emptyList())
    /**
     * Conflated, so any number of wake signals sent before the loop receives them collapse into
     * one.
     */
    private val wakeChannel = Channel<Unit>(Channel.CONFLATED)
    private var started = false
    @Volatile private var paused = false
    @Volatile private var readyToStart = true
    /**
     * Unlimited, so a finishing worker's send never suspends while the loop is busy launching or
     * saving.
     */
    private val resultChannel = Channel<FinishedAnalysis>(Channel.UNLIMITED)
    /**
     * Ids of tracks whose worker is running; its size is compared against the concurrency limit.
     */
    private val active = LinkedHashSet<Long>()
    /**
     * A null value means the location was looked up and has no preview; each entry is removed once
     * it is used.
     */
    private val previewUrlCache = mutableMapOf<String, String?>()
    /**
     * The work queue in insertion order; removing a key and putting it back moves that track to
     * the end.
     */
    private val pending = LinkedHashMap<Long, SoundAudioChoice>()
    private val withAudio = mutableSetOf<Long>()
    private val analyzed = mutableSetOf<Long>()
    /**
     * Per-track count of Unavailable results, kept across refreshes for as long as this instance
     * lives.
     */
    private val attempts = mutableMapOf<Long, Int>()
    private var stats = StageTimings()
    /**
     * Launches since the last refresh; once it reaches INITIAL_BACKGROUND_CLIP_BATCH, a pending
     * reload request is honoured even while the queue is not empty.
     */
    private var sessionStarts = 0

    fun start() {
        if (started) return
        started = true
        // collectLatest cancels the running loop, together with its workers launched in that
        // loop's coroutineScope, whenever the enabled set changes, and then starts over.
        scope.launch {
            combine(features.soundSimilarityEnabled, features.audioFingerprintsEnabled) { profile, fingerprint ->
                buildSet {
                    if (profile) add(SoundAnalysisOutput.PROFILE)
                    if (fingerprint) add(SoundAnalysisOutput.FINGERPRINT)
                }
            }
                .distinctUntilChanged()
                .collectLatest { enabled ->
                    outputs = enabled
                    // With both flags off, progress resets to empty and no loop runs until a flag
                    // turns on.
                    if (enabled.isEmpty()) {
                        mutableState.value = SoundAnalysisProgress.empty()
                        return@collectLatest
                    }
                    // Sets the reload request before the loop starts; runAnalysisLoop clears it
                    // again once it has done its own refresh.
                    markReady()
                    runAnalysisLoop()
                }
        }
    }

    fun rememberTrack(trackId: Long) {
        // A track that is already listed keeps its place and sends no wake.
        if (recentTrackIds.value.contains(trackId)) return
        // Prepends the id and keeps the newest eight, e.g. [5, 4] becomes [7, 5, 4] after
        // remembering 7.
        recentTrackIds.update { ids -> listOf(trackId) + ids.take(RECENT_TRACKS_MAX - 1) }
        wakeChannel.trySend(Unit)
    }

    /**
     * While set, background analysis runs a single worker; the queue is kept.
     */
    fun setPaused(value: Boolean) {
        if (paused == value) return
        paused = value
        wakeChannel.trySend(Unit)
    }

    /**
     * Asks the loop to reload the library before its next launches.
     */
    private fun markReady() {
        readyToStart = true
        wakeChannel.trySend(Unit)
    }

    private suspend fun runAnalysisLoop() {
        coroutineScope {
            // Fills the in-memory profile cache from stored vectors before any new profile is
            // added to it.
            if (SoundAnalysisOutput.PROFILE in outputs) {
                profileCache.replaceAll(soundProfiles.loadVectors())
                mutableFailureCount.update { it + 1 }
            }
            readyToStart = false
            sessionStarts = 0
            // Workers from a cancelled previous loop never report back, so their ids are dropped
            // here.
            active.clear()
            refresh()
            var finished = false
            while (true) {
                if (!finished) {
                    // A reload request waits until the queue drains or 200 launches have happened
                    // since the last refresh, so a busy queue is not rebuilt over and over.
                    if (readyToStart && (pending.isEmpty() || sessionStarts >= INITIAL_BACKGROUND_CLIP_BATCH)) {
                        readyToStart = false; sessionStarts = 0
                        refresh()
                    }
                    // Once finished, no more launches happen until the idle wait below resets the
                    // flag.
                    if (!launchReady(this)) finished = true
                }
                publish()
                // With no workers and the loop finished, it waits for a wake or the session
                // timeout, then forces a refresh because sessionStarts is set to the batch size.
                // With no workers and the loop not finished, it waits for a wake. Otherwise it
                // waits for either a worker result or a wake.
                if (active.isEmpty()) if (finished) {
                    withTimeoutOrNull(BACKGROUND_SESSION_TIMEOUT) { wakeChannel.receive() }
                    readyToStart = true; sessionStarts = INITIAL_BACKGROUND_CLIP_BATCH; finished = false
                } else wakeChannel.receive() else select<Unit> {
                    resultChannel.onReceive { result ->
                        active.remove(result.trackId)
                        // A false result (model missing) stops further launches until the running
                        // workers drain.
                        if (!analyzeAndRecord(result)) finished = true
                    }
                    // A wake only ends the select so that the loop re-checks the pause flag, the
                    // reload request and the recent tracks.
                    wakeChannel.onReceive { }
                }
            }
        }
    }

    private suspend fun launchReady(parent: CoroutineScope): Boolean {
        // While paused, only one worker runs.
        val limit = if (paused) 1 else maxConcurrent.coerceAtLeast(1)
        // Returns false after a failed preview lookup, or when the queue is empty and nothing is
        // running. Otherwise it returns true.
        while (active.size < limit) {
            // An empty queue with no worker running finishes the loop, which then waits for a wake
            // or the session timeout.
            val (trackId, passedChoice) = nextPendingEntry() ?: return active.isNotEmpty()
            // Tracks with no playable audio, or with every enabled output already done, are
            // skipped.
            val (choice, trackOutputs) = prepare(trackId, passedChoice) ?: continue
            val analysisName = if (choice.kind == SoundAudioKind.PREVIEW) {
                when (val lookup = lookupPreviewUrl(choice.location)) {
                    is LookupResult.Found -> lookup.url
                    LookupResult.None -> {
                        // Records a Failure for each requested output without launching a worker.
                        analyzeAndRecord(FinishedAnalysis(trackId, choice, trackOutputs, SoundAnalysisResult.Failure("No Apple Music preview"), 0L))
                        continue
                    }
                    LookupResult.LookupFailed -> {
                        // Puts the track back at the end of the queue and stops launching, so the
                        // loop idles before the service tries the lookup again.
                        pending[trackId] = choice
                        return false
                    }
                }
            } else choice.location
            sessionStarts++
            active += trackId
            // Timing starts before launch, so wallMillis includes any wait inside the worker, such
            // as waiting for playback downloads.
            val startedAt = TimeSource.Monotonic.markNow()
            // The worker runs in the loop's coroutineScope, so cancelling the loop cancels it too.
            parent.launch {
                resultChannel.send(FinishedAnalysis(trackId, choice, trackOutputs,
                    runAnalysis(trackId, choice, analysisName, trackOutputs), startedAt.elapsedNow().inWholeMilliseconds))
            }
        }
        return true
    }

    private suspend fun lookupPreviewUrl(location: String): LookupResult {
        // A cached null still counts as looked up, which prevents asking again for a location that
        // has no preview.
        if (!previewUrlCache.containsKey(location)) {
            val queued = pending.values.asSequence()
                .filter { it.kind == SoundAudioKind.PREVIEW }
                .map { it.location }
            // The requested location goes first, followed by other queued preview locations that
            // are not yet cached, up to 25. For example, with 30 queued previews, one call covers
            // 25 of them, the next 24 launches are served from the cache, and the 26th starts a
            // new batch.
            val batch = (sequenceOf(location) + queued)
                .filter { !previewUrlCache.containsKey(it) }
                .distinct()
                .take(PREVIEW_URL_BATCH)
                .toList()
            val lookedUp = try {
                withTimeoutOrNull(PREVIEW_LOOKUP_TIMEOUT) { previewUrlResolver.resolvePreviewUrls(batch) }
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so that stopping the loop is not treated as a lookup
                // failure.
                throw failure
            } catch (failure: Exception) {
                logger.warn(TAG) { "Apple Music preview lookup failed, pausing: ${failure.message}" }
                return LookupResult.LookupFailed
            }
            if (lookedUp == null) {
                logger.warn(TAG) { "Apple Music preview lookup timed out, pausing" }
                return LookupResult.LookupFailed
            }
            // A location missing from the answer is cached as null and reported as None.
            for (url in batch) previewUrlCache[url] = lookedUp[url]
        }
        // The location is always cached at this point, because it heads any batch it was missing
        // from.
        val url = previewUrlCache.remove(location)
        return if (url != null) LookupResult.Found(url) else LookupResult.None
    }

    private suspend fun refresh() {
        // An empty AND group applies no filter. If loading fails, the previous queue and counts
        // are kept unchanged.
        val tracks = when (val all = trackRepository.getAllTracks(FilterGroup(emptyList(), LogicalOperator.AND))) {
            is Either.Right -> all.value
            is Either.Left -> { logger.warn(TAG) { "Could not load the library: ${all.value}" }; return }
        }
        val statesByOutput = outputs.associateWith { output ->
            when (output) {
                SoundAnalysisOutput.PROFILE -> soundProfiles.loadStates()
                SoundAnalysisOutput.FINGERPRINT -> fingerprinter.loadAllStates()
            }
        }
        val choices = tracks.mapNotNull { track -> audioResolver.pickAudio(track)?.let { track.trackId to it } }
        withAudio.clear()
        analyzed.clear()
        pending.clear()
        // The queue is ordered by audio kind in enum order, then by track id.
        choices.sortedWith(
            compareBy<Pair<Long, SoundAudioChoice>> { it.second.kind }.thenBy { it.first }
        ).forEach { (trackId, choice) ->
            withAudio += trackId
            val states = statesByOutput.values.map { it[trackId] ?: AnalysisState.NotAnalyzed }
            // A track counts as analyzed only when every enabled output is Analyzed for it.
            if (states.all { it is AnalysisState.Analyzed }) analyzed += trackId
            val wanted = states.any { state -> when (state) {
                is AnalysisState.Analyzed -> state.shouldUpgrade(choice)
                is AnalysisState.Failed -> state.attempts < MAX_ATTEMPTS
                AnalysisState.NotAnalyzed -> true
            } }
            if (wanted) {
                pending[trackId] = choice
            }
        }
        // Tracks that have reached MAX_ATTEMPTS Unavailable results are dropped. The rest with
        // earlier Unavailable results are re-put, which moves them behind all the other tracks.
        attempts.forEach { (trackId, attemptsSoFar) -> pending.remove(trackId)?.takeIf { attemptsSoFar < MAX_ATTEMPTS }?.let { pending[trackId] = it } }
        // A track whose worker is still running is not queued a second time.
        active.forEach(pending::remove)
        logger.info(TAG) { "Library: ${tracks.size} tracks, ${withAudio.size} with audio, ${analyzed.size} analyzed" }
        publish()
    }

    private fun nextPendingEntry(): Pair<Long, SoundAudioChoice?>? {
        while (true) {
            // Pops the head atomically, so a concurrent rememberTrack cannot lose an id or give
            // one out twice.
            val current = recentTrackIds.getAndUpdate { it.drop(1) }
            val trackId = current.firstOrNull() ?: break
            // A recent track that is not queued comes back with a null choice, which makes prepare
            // load it from the repository.
            if (trackId !in analyzed && trackId !in active) return trackId to pending.remove(trackId)
        }
        // Falls back to the oldest queued entry.
        return pending.entries.firstOrNull()?.let { (id, choice) -> pending.remove(id); id to choice }
    }

    private suspend fun prepare(trackId: Long, passedChoice: SoundAudioChoice?): Pair<SoundAudioChoice, Set<SoundAnalysisOutput>>? {
        val choice = passedChoice ?: loadTrack(trackId) ?: return null
        val wanted = outputs.filterTo(linkedSetOf()) { output ->
            when (val state = when (output) {
                SoundAnalysisOutput.PROFILE -> soundProfiles.loadResult(trackId)
                SoundAnalysisOutput.FINGERPRINT -> fingerprinter.loadState(trackId)
            }) {
                is AnalysisState.Analyzed -> state.shouldUpgrade(choice)
                is AnalysisState.Failed -> passedChoice != null || state.attempts < MAX_ATTEMPTS
                AnalysisState.NotAnalyzed -> true
            }
        }
        // An empty set returns null here, so every FinishedAnalysis carries at least one output,
        // which maxOf below needs.
        if (wanted.isEmpty()) return null
        withAudio += trackId
        return choice to wanted
    }

    private suspend fun analyzeAndRecord(result: FinishedAnalysis): Boolean {
        val trackId = result.trackId; val choice = result.choice
        return when (val outcome = result.result) {
            is SoundAnalysisResult.Success -> {
                outcome.profile?.let { profile ->
                    soundProfiles.saveProfile(trackId, profile); profileCache.updateProfile(trackId, profile.vector)
                    mutableFailureCount.update { it + 1 }
                }
                outcome.fingerprint?.let { fingerprint -> fingerprinter.saveFingerprint(trackId, fingerprint, choice.kind); mutableSavedFingerprintCount.update { it + 1 } }
                // Counts toward analyzed even when only some enabled outputs were requested for
                // this run.
                analyzed += trackId
                recordAnalysis(trackId, choice.kind, outcome, result.wallMillis)
                true
            }
            is SoundAnalysisResult.Failure -> {
                // The largest value returned by recordFailure across the requested outputs is
                // logged as the attempt number.
                val failed = result.outputs.maxOf { output -> when (output) {
                    SoundAnalysisOutput.PROFILE -> soundProfiles.recordFailure(trackId, outcome.reason)
                    SoundAnalysisOutput.FINGERPRINT -> fingerprinter.recordFailure(trackId, outcome.reason)
                } }; logger.warn(TAG) { "Track $trackId (${choice.kind}) failed, attempt $failed: ${outcome.reason}" }; true
            }
            is SoundAnalysisResult.Unavailable -> {
                // A missing model puts the track back in the queue and returns false, which stops
                // new launches in the loop.
                if (outcome.modelUnavailable) { logger.warn(TAG) { "Sound model unavailable, pausing: ${outcome.reason}" }; pending[trackId] = choice; return false }
                val id = (attempts[trackId] ?: 0) + 1
                // On the third Unavailable result, id reaches 3 and the track is not queued again.
                attempts[trackId] = id; if (id < MAX_ATTEMPTS) pending[trackId] = choice
                logger.warn(TAG) { "Track $trackId (${choice.kind}) unreachable, try $id: ${outcome.reason}" }; true
            }
        }
    }

    private fun recordAnalysis(
        trackId: Long,
        kind: SoundAudioKind,
        success: SoundAnalysisResult.Success,
        wallMillis: Long,
    ) {
        val t = success.timings
        // Wall time not covered by the stage timings, floored at zero; e.g. 1500 ms wall with 1200
        // ms in stages gives 300.
        val idleWaitEstimate = (wallMillis - t.totalMs).coerceAtLeast(0L)
        logger.info(TAG) {
            "Analyzed track $trackId ($kind, ${success.analyzedSeconds.toInt()} s of audio) in $wallMillis ms: fetch ${t.fetchMs}, decode ${t.decodeMs}, resample ${t.resampleMs}, mel ${t.melMs}, model ${t.modelMs}, fingerprint ${t.fingerprintMs}, waited $idleWaitEstimate"
        }
        stats.add(t, idleWaitEstimate, wallMillis)
        // Every 25 successful analyses, a summary is logged and the counters start fresh.
        if (stats.getCount() >= LOG_EVERY_PASSES) {
            logger.info(TAG) { stats.summary() }
            stats = StageTimings()
        }
    }

    private suspend fun loadTrack(trackId: Long): SoundAudioChoice? =
        trackRepository.getTrackById(trackId)?.let(audioResolver::pickAudio)

    private suspend fun runAnalysis(
        trackId: Long,
        choice: SoundAudioChoice,
        location: String,
        trackOutputs: Set<SoundAnalysisOutput>,
    ): SoundAnalysisResult = try {
        when (choice.kind) {
            SoundAudioKind.FILE -> analyzer.analyze(
                SoundAnalysisRequest(location, choice.kind, outputs = trackOutputs)
            )
            // Stream and preview analysis goes through awaitIdleThenRace on the playback cache's
            // bufferState, and a message is logged while playback is downloading. Local files skip
            // this step.
            SoundAudioKind.BANDCAMP_STREAM, SoundAudioKind.PREVIEW -> AudioAnalysisRaceUtil.awaitIdleThenRace(
                audioCache.bufferState,
                { logger.info(TAG) { "Playback is downloading; track $trackId waits" } },
            ) {
                analyzer.analyze(SoundAnalysisRequest(location, choice.kind, outputs = trackOutputs))
            }
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        // Any other exception becomes a Failure carrying the message, or else the class name, or
        // else a fixed text.
        SoundAnalysisResult.Failure(cause.message ?: cause::class.simpleName ?: "Analysis failed")
    }

    private fun publish() {
        mutableState.value = SoundAnalysisProgress(
            isRunning = active.isNotEmpty(),
            analyzedCount = analyzed.size,
            analyzableCount = withAudio.size,
            currentTrackIds = active.toSet(),
        )
    }

    /**
     * Uses the same audio-selection rule that refresh uses to decide whether a track is
     * analyzable.
     */
    fun hasAudio(track: EntangledTrack): Boolean = audioResolver.pickAudio(track) != null

    private companion object {
        private const val TAG = "SoundAnalysisService"
        private const val MAX_ATTEMPTS = 3
        private const val LOG_EVERY_PASSES = 25
        private const val RECENT_TRACKS_MAX = 8
        private const val INITIAL_BACKGROUND_CLIP_BATCH = 200
        private const val PREVIEW_URL_BATCH = 25
        // A finished loop sleeps this long before reloading the library on its own.
        private val BACKGROUND_SESSION_TIMEOUT = fiveMinutes
        // Longest wait for one batch of Apple Music preview URLs.
        private val PREVIEW_LOOKUP_TIMEOUT = oneMinute
    }
}
