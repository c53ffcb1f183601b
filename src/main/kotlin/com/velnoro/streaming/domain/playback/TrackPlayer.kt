/*
 * Loads tracks into a PlayerCore, controls their playback and publishes the result as a StateFlow
 * of PlaybackState. startPlayback filters the candidates, expands them into SourceAttempts through
 * buildCandidates, and attemptSources tries them in order with a per-mechanism number of tries. It
 * stops at the first successful load, or else publishes one terminal error carrying the failure
 * classification, the folder needing access and the unreachable server. playStream loads one given
 * stream instead. The init collector mirrors core state into uiState, and the loadingInProgress
 * flag it shares with attemptSources hides core errors while sources are still being tried.
 */
package com.velnoro.streaming.domain.playback

import com.velnoro.app.data.file.isWithin
import com.velnoro.app.data.file.parentOf
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.music.platform.ConnectionState
import com.velnoro.music.platform.opensubsonic.OpenSubsonicStreamResolver
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.domain.playback.cache.PlaybackEngine
import com.velnoro.p3.domain.playback.cache.toBandcampUri
import com.velnoro.p3.domain.playback.core.PlayerCore
import com.velnoro.p3.domain.playback.core.PlayerLoadFailureClassification
import com.velnoro.p3.domain.playback.core.PlayerLoadOutcome
import com.velnoro.p3.domain.playback.core.PlayerStatus
import com.velnoro.p3.domain.playback.stream.StreamSource
import com.velnoro.music.platform.BandcampFullAccessManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * Both entry points call resetPlayer first, which cancels the previous load job before a new one
 * is launched.
 */
class TrackPlayer constructor(
    private val playerCore: PlayerCore,
    private val sourceResolver: UrlResolver,
    private val trackRepository: PlaybackResolver,
    private val analytics: AnalyticsTracker,
    private val logger: Logger2,
    private val lookupCache: PlaybackEngine,
    private val platformResolver: BandcampFullAccessManager,
    private val subsonicClient: OpenSubsonicStreamResolver,
) {
    /**
     * SupervisorJob keeps a failing child, such as a play report, from cancelling the state
     * collector or a load. The Main dispatcher runs the collector and the load jobs, apart from
     * their withContext blocks, so loadingInProgress and uiState are read and written there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds the latest job launched by startPlayback or playStream, so that resetPlayer can cancel
     * it.
     */
    private var currentJob: Job? = null

    private val _uiState = MutableStateFlow(PlaybackState())
    val uiState: StateFlow<PlaybackState> = _uiState.asStateFlow()

    /**
     * Set only by attemptSources before its loop. It is cleared on a successful load, before the
     * final try, after the loop, and by resetPlayer and loadStream.
     */
    private var loadingInProgress = false

    /**
     * Reports playback of [source] to its music service. Only OpenSubsonic and
     * Bandcamp sources are reported.
     */
    private fun startSyncTrack(source: TrackSource, playInitialSync: Boolean) {
        if (source.source !is Source.OpenSubsonic && source.source !is Source.Bandcamp) {
            return
        }
        // Launched in the scope, so the caller doesn't wait for the report.
        scope.launch {
            subsonicClient.reportPlay(
                source.source,
                source.idAtSource,
                playInitialSync,
            )
        }
    }

    init {
        // Mirror the core's player state into the UI state. isLoading is kept off
        // while a loaded track is ready again or reloading after having started.
        scope.launch {
            playerCore.state.collectLatest { state ->
                // While sources are being attempted, core ERROR emissions are ignored;
                // attemptSources publishes the terminal error itself.
                if (loadingInProgress && state.status == PlayerStatus.ERROR) {
                    return@collectLatest
                }
                // The flag is captured before the update, so the false-to-true change of isEnded
                // can be detected after it.
                val wasLoadedBefore = _uiState.value.isEnded
                // For example, a current track with isPlaying true and a core READY emission gives
                // trackLoadedAndActive true. That sets isEnded, keeps isLoading false, and also
                // keeps isEnded through a later LOADING emission. PLAYING, PAUSED and any other
                // status give false.
                _uiState.update { current ->
                    val trackLoadedAndActive = current.currentTrack != null &&
                        when (state.status) {
                            PlayerStatus.READY -> current.isPlaying || current.isEnded
                            PlayerStatus.LOADING -> current.isEnded
                            else -> false
                        }
                    // isLoading is true on core LOADING, or when it was already true and the core
                    // reports NONE, unless the track is loaded and active. A null core error keeps
                    // the earlier error.
                    current.copy(
                        isPlaying = state.status == PlayerStatus.PLAYING,
                        isPaused = state.status == PlayerStatus.PAUSED,
                        isLoading = !trackLoadedAndActive && (
                            state.status == PlayerStatus.LOADING ||
                                current.isLoading &&
                                state.status in nonePlayerStatuses
                            ),
                        progress = state.positionMillis,
                        duration = state.durationMillis,
                        error = state.error ?: current.error,
                        isEnded = trackLoadedAndActive,
                    )
                }
                // Read back after the update to see the merged result.
                val updated = _uiState.value
                // The play report with playInitialSync true is sent only on the change into
                // isEnded, not on every emission that keeps it.
                if (!wasLoadedBefore && updated.isEnded) {
                    updated.currentSource?.let {
                        startSyncTrack(it, true)
                    }
                }
            }
        }
    }

    fun startPlayback(track: EntangledTrack, candidates: List<PlaybackCandidate>) {
        resetPlayer()
        currentJob = scope.launch {
            // Only candidates whose mechanism passes isDirectAudio are tried. An empty result ends
            // in the "no source" error.
            attemptSources(track, candidates.filter { isDirectAudio(it.mechanism) })
        }
    }

    private suspend fun attemptSources(
        track: EntangledTrack,
        candidates: List<PlaybackCandidate>,
    ) {
        // Replaces the whole state, which clears the error, folder, server and preview fields left
        // by an earlier load.
        _uiState.value = PlaybackState(currentTrack = track, isLoading = true, failureClassification = null)
        logger.debug { "Playing track ${track.trackId}, available sources: ${candidates.size}" }

        // Reached also when every candidate used a mechanism that isDirectAudio rejected.
        if (candidates.isEmpty()) {
            _uiState.update { it.copy(isLoading = false, error = "No local file or stream source found") }
            return
        }

        // Core ERROR emissions are ignored while sources are attempted; the terminal
        // state is published once after the loop.
        loadingInProgress = true

        // These four values accumulate across all attempts and are published only in the terminal
        // state. The first folder and the first unreachable host found are kept.
        var folderAccessNeeded: String? = null
        var unreachableServer: String? = null
        var lastFailureClassification: PlayerLoadFailureClassification? = null
        var lastError: String? = null

        // A connected Bandcamp collection candidate becomes two attempts, so attempts can be
        // longer than candidates.
        val attempts = buildCandidates(track, candidates)
        for ((index, attempt) in attempts.withIndex()) {
            val candidate = attempt.candidate
            // Used only to decide whether a local-file fallback is logged.
            val nextCandidate = attempts.getOrNull(index + 1)?.candidate
            // Number of tries for this attempt: 3 for a local file, 2 for a Bandcamp stream, 1
            // otherwise.
            val maxAttempts = mechanismPriority(candidate)
            for (attemptNumber in 1..maxAttempts) {
                // Let core errors of the very last attempt through.
                if (index == attempts.lastIndex && attemptNumber == maxAttempts) {
                    loadingInProgress = false
                }
                // For a Bandcamp stream, the cache is consulted only on the first try. If that
                // cached URL fails, the second try resolves it fresh through resolveIdentifier.
                val cachedUrl = if (candidate.mechanism == PlaybackMechanism.BandcampStream && attemptNumber == 1) {
                    resolveCachedStreamUrl(attempt)
                } else {
                    null
                }
                val identifier = cachedUrl ?: attempt.resolveIdentifier()
                // A missing identifier ends this attempt without recording an error or
                // classification. For a Subsonic candidate, the host of its server is recorded as
                // unreachable.
                if (identifier == null) {
                    if (candidate.mechanism == PlaybackMechanism.SubsonicStream) {
                        unreachableServer = unreachableServer
                            ?: (candidate.trackSource.source as? Source.OpenSubsonic)?.host
                    }
                    break
                }
                // Subsonic tries are logged by their handle rather than by the resolved stream
                // URL.
                val label = if (candidate.mechanism == PlaybackMechanism.SubsonicStream) {
                    "music server song ${candidate.handle}"
                } else {
                    identifier
                }
                logger.debug { "Trying source: $label (attempt $attemptNumber/$maxAttempts)" }
                try {
                    // Set before loading, so the collector's play report and the UI refer to the
                    // source being tried.
                    _uiState.update { it.copy(currentSource = candidate.trackSource) }
                    // The load runs on Dispatchers.Default, off the Main dispatcher.
                    val result = withContext(Dispatchers.Default) {
                        playerCore.load(identifier, false)
                    }
                    // If resetPlayer cancelled this job during the load, this throws here, before
                    // play is called or the state is touched.
                    coroutineContext.ensureActive()
                    when (result) {
                        is PlayerLoadOutcome.Success -> {
                            // Cleared so that core errors during playback reach the UI again.
                            loadingInProgress = false
                            playerCore.play()
                            logger.debug { "Successfully loaded $label" }
                            startSyncTrack(candidate.trackSource, false)
                            return
                        }
                        is PlayerLoadOutcome.Failure -> {
                            lastError = result.message
                            // Once a folder-access failure has been recorded, later failures no
                            // longer change the classification. For example, a local file failing
                            // with FolderAccessNeeded followed by a failing stream still ends with
                            // FolderAccessNeeded.
                            if (folderAccessNeeded == null) {
                                lastFailureClassification = result.classification
                            }
                            if (result.classification == PlayerLoadFailureClassification.FolderAccessNeeded) {
                                folderAccessNeeded = folderAccessNeeded ?: resolveFilePath(candidate, identifier)
                            }
                            logger.debug { "Failed to load $label: ${result.classification} ${result.message}" }

                            // A failed cached URL is invalidated and forgotten, and the loop moves
                            // on to the next try. A retryable local failure waits and tries again.
                            // Any other failure breaks out and moves on to the next attempt.
                            if (cachedUrl != null) {
                                lookupCache.invalidate(attempt.buildCacheKey())
                                attempt.forgetResolved()
                            } else if (isRetryableLocalFailure(candidate, result.classification, attemptNumber, maxAttempts)) {
                                delay(retryDelayMs(attemptNumber))
                            } else {
                                logLocalFileFallback(track, candidate, result, nextCandidate)
                                break
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Subsonic failures record only the exception class name, while other sources
                    // record the message.
                    lastError = if (candidate.mechanism == PlaybackMechanism.SubsonicStream) {
                        e::class.simpleName
                    } else {
                        e.message
                    }
                    logger.debug { "Exception loading $label: ${e::class.simpleName}" }
                    // Cancellation is rethrown so that resetPlayer can stop the loop. Other
                    // exceptions move on to the next attempt without a retry.
                    if (e is CancellationException) throw e
                    break
                }
            }
        }

        // Reached only when no attempt loaded successfully.
        loadingInProgress = false
        // Publish the terminal state once, carrying the accumulated classification
        // and folder.
        _uiState.update {
            // An error already in the state, such as a core error let through on the final try,
            // takes precedence over lastError.
            it.copy(
                currentSource = null,
                isLoading = false,
                error = it.error ?: lastError ?: "All sources failed",
                failureClassification = lastFailureClassification,
                folderNeedingAccess = folderAccessNeeded,
                unreachableServer = unreachableServer,
            )
        }
    }

    /**
     * Turns an unreadable file path from a local-file failure into the folder that
     * needs access: the source's configured root if it contains the path, else the
     * `/Volumes/<name>` prefix of a mounted volume, else the file's parent.
     */
    private fun resolveFilePath(candidate: PlaybackCandidate, path: String): String {
        // The root is used only when it is non-blank and isWithin reports that it contains the
        // path.
        val sourceRoot = (candidate.trackSource.source as? Source.File)?.rootPath
            ?.takeIf { it.isNotBlank() && isWithin(it, path) }
        if (sourceRoot != null) return sourceRoot
        // For "/Volumes/Music/a/b.mp3" this gives "Music", so the result is "/Volumes/Music". For
        // "/Volumes/x", which has no later slash, it is empty, and the parent is used.
        val volumeDepth = path.removePrefix("/Volumes/").substringBefore('/', "")
        if (path.startsWith("/Volumes/") && volumeDepth.isNotEmpty()) {
            return "/Volumes/$volumeDepth"
        }
        return parentOf(path)
    }

    fun seekTo(millis: Long) {
        playerCore.seek(millis)
    }

    fun pausePlayback() {
        playerCore.pause()
    }

    fun resumePlayback() {
        playerCore.play()
    }

    /**
     * Cancels the running load, clears loadingInProgress so core errors show again, and stops the
     * core. Duration, folderNeedingAccess and unreachableServer are left unchanged here.
     */
    fun resetPlayer() {
        currentJob?.cancel()
        loadingInProgress = false
        playerCore.stop()
        _uiState.update {
            it.copy(
                currentTrack = null,
                currentSource = null,
                isPlaying = false,
                isPaused = false,
                isLoading = false,
                progress = 0L,
                error = null,
                failureClassification = null,
                isPreview = false,
                isEnded = false,
            )
        }
    }

    private suspend fun resolveSourceUrl(url: String): String {
        // Keeps the original URL when the resolver returns null.
        return sourceResolver.resolveUrl(url) ?: url
    }

    /**
     * Used as the number of tries per attempt in attemptSources, not as an ordering.
     */
    private fun mechanismPriority(candidate: PlaybackCandidate): Int = when (candidate.mechanism) {
        PlaybackMechanism.LocalFile -> 3
        PlaybackMechanism.BandcampStream -> 2
        else -> 1
    }

    /** Looks up or stores the stream URL of a Bandcamp attempt in the playback cache. */
    private suspend fun resolveCachedStreamUrl(attempt: SourceAttempt): String? {
        // A regular attempt with a blank handle returns null. The caller then falls back to
        // resolveIdentifier, which also returns null for it, so the attempt ends.
        if (!attempt.preferComplete) {
            if (attempt.candidate.handle.isBlank()) {
                return null
            }
            return lookupCache.loadWith(attempt.buildCacheKey()) {
                resolveSourceUrl(attempt.candidate.handle)
            }
        }
        // A complete-track attempt uses a stored URL first. Otherwise it resolves the URL through
        // the platform and stores it under the ":full" key.
        lookupCache.load(attempt.buildCacheKey())?.let { return it }
        val resolved = attempt.resolveIdentifier() ?: return null
        return lookupCache.loadWith(attempt.buildCacheKey()) { resolved }
    }

    private fun retryDelayMs(attempt: Int): Long {
        // Grows linearly: 150 ms after the first try and 300 ms after the second.
        return 150L * attempt
    }

    private fun isRetryableLocalFailure(
        candidate: PlaybackCandidate,
        classification: PlayerLoadFailureClassification,
        attempt: Int,
        maxAttempts: Int,
    ): Boolean {
        // Only a local file failing with LineUnavailable is retried, and only while tries remain.
        // With three tries, it waits after the first and the second.
        return candidate.mechanism == PlaybackMechanism.LocalFile &&
            classification == PlayerLoadFailureClassification.LineUnavailable &&
            attempt < maxAttempts
    }

    private fun hasCollectionTag(track: EntangledTrack, source: TrackSource): Boolean {
        // Matches a tag from the same source whose id is "Collection".
        return track.tags.any { tag ->
            tag.source.source == source.source && tag.source.id == "Collection"
        }
    }

    private fun buildCandidates(track: EntangledTrack, candidates: List<PlaybackCandidate>): List<SourceAttempt> {
        val authenticated = platformResolver.accountState is ConnectionState.Connected

        // For example, a local-file candidate and a tagged Bandcamp candidate, while connected,
        // give three attempts: the local file, the complete Bandcamp track, then the regular
        // Bandcamp stream.
        return candidates.flatMap { candidate ->
            if (authenticated &&
                candidate.mechanism == PlaybackMechanism.BandcampStream &&
                hasCollectionTag(track, candidate.trackSource)
            ) {
                listOf(
                    SourceAttempt(candidate, true),
                    SourceAttempt(candidate, false),
                )
            } else {
                listOf(SourceAttempt(candidate, false))
            }
        }
    }

    private fun logLocalFileFallback(
        track: EntangledTrack,
        from: PlaybackCandidate,
        failure: PlayerLoadOutcome.Failure,
        to: PlaybackCandidate?,
    ) {
        // Logs and tracks only when a present local file fails for a reason other than missing or
        // folder access, and the next candidate is not a local file.
        if (from.mechanism != PlaybackMechanism.LocalFile) return
        if (failure.classification == PlayerLoadFailureClassification.FileMissing) return
        if (failure.classification == PlayerLoadFailureClassification.FolderAccessNeeded) return
        if (to == null || to.mechanism == PlaybackMechanism.LocalFile) return

        logger.warn("FilePlaybackService") {
            "Falling back from present local file for track ${track.trackId}: " +
                "${failure.classification} -> ${to.mechanism}"
        }
        analytics.track(
            "playback.local_file_fallback",
            mapOf(
                "track_id" to track.trackId,
                "failure_classification" to failure.classification.name,
                "from_mechanism" to from.mechanism.name,
                "to_mechanism" to to.mechanism.name,
                "source_type" to from.trackSource.source.type.name,
            ),
        )
    }

    fun playStream(track: EntangledTrack, trackSource: TrackSource, stream: StreamSource) {
        resetPlayer()
        currentJob = scope.launch {
            loadStream(track, trackSource, stream)
        }
    }

    private suspend fun loadStream(track: EntangledTrack, trackSource: TrackSource, stream: StreamSource) {
        _uiState.value = PlaybackState(
            currentTrack = track,
            currentSource = trackSource,
            isLoading = true,
            isPreview = stream.isPreview,
        )
        // Cleared so that core errors for this stream pass straight to the UI through the
        // collector.
        loadingInProgress = false

        try {
            val outcome = withContext(Dispatchers.Default) {
                // A progressive URL is first passed through the source resolver. An adaptive
                // stream is handed to the core whole.
                when (stream) {
                    is StreamSource.Progressive -> playerCore.load(resolveSourceUrl(stream.url), false)
                    is StreamSource.Adaptive -> playerCore.load(stream, false)
                }
            }
            coroutineContext.ensureActive()

            when (outcome) {
                is PlayerLoadOutcome.Success -> {
                    playerCore.play()
                }
                is PlayerLoadOutcome.Failure -> {
                    // An error already set, for example by the collector, takes precedence over
                    // this outcome's message.
                    _uiState.update { state ->
                        state.copy(
                            isLoading = false,
                            error = state.error ?: outcome.message,
                            failureClassification = outcome.classification,
                        )
                    }
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Cancellation is rethrown. Any other exception ends loading, with a default message
            // when it has none.
            _uiState.update { state -> state.copy(isLoading = false, error = e.message ?: "Failed to play stream") }
        }
    }

    companion object {
        // PlayerStatus values for which the current isLoading carries over.
        private val nonePlayerStatuses = setOf(PlayerStatus.NONE)
    }

    /**
     * One way of loading a candidate. Bandcamp candidates from the user's collection
     * are tried as the complete track first ([preferComplete]), then as the regular stream.
     */
    private inner class SourceAttempt(
        val candidate: PlaybackCandidate,
        val preferComplete: Boolean,
    ) {
        // Complete-track URL resolved on an earlier call.
        private var cacheKey: String? = null

        /**
         * Called after a cached URL fails, so the next resolveIdentifier asks the platform again.
         */
        fun forgetResolved() {
            cacheKey = null
        }

        fun buildCacheKey(): String {
            // Uses idAtSource, or the handle without its query part when that id is blank. For
            // example, "abc?token=1" becomes "abc" before toBandcampUri is applied.
            val base = candidate.trackSource.idAtSource.ifBlank {
                candidate.handle.substringBefore('?')
            }.toBandcampUri()
            return if (preferComplete) "$base:full" else base
        }

        /**
         * Subsonic candidates get a stream URL from the client. Regular attempts resolve their
         * non-blank handle. Complete attempts reuse the stored URL or ask the platform and store
         * the result.
         */
        suspend fun resolveIdentifier(): String? {
            if (candidate.mechanism == PlaybackMechanism.SubsonicStream) {
                return subsonicClient.getStreamUrl(candidate.trackSource.source, candidate.handle)
            } else if (!preferComplete) {
                return candidate.handle.takeIf { it.isNotBlank() }?.let { resolveSourceUrl(it) }
            } else {
                cacheKey?.let { return it }
                return platformResolver.resolveTrackStream(candidate.trackSource.idAtSource)?.also { resolved ->
                    cacheKey = resolved
                }
            }
        }
    }
}
