package com.velnoro.domain.sound

import com.velnoro.layout.domain.graph.flowfield.FlowFieldArtifact
import com.velnoro.layout.domain.graph.flowfield.FlowFieldComputationState
import com.velnoro.layout.domain.graph.flowfield.FlowFieldLayoutParams
import com.velnoro.layout.domain.graph.flowfield.FlowFieldPoint
import com.velnoro.p3.logging.Logger2
import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * The feature-flag-gated sound-similarity map computation service. Runs only while the feature flag is on;
 * when off it idles and exposes no map.
 *
 * 1. The stored map (if any) is adopted as an immediate preview when the feature turns on.
 * 2. Whenever the analysis trigger, the enabled flag, the revision or the analyzer's running state changes,
 *    the current profiles are snapshotted and either the whole map is laid out again or the missing tracks
 *    are inserted into the existing layout. Each result is persisted.
 */
class SoundMapLayouter(
    private val features: DevOptionsFlagStateSource,
    private val analysisService: SoundAnalysisService,
    private val profileCache: SoundProfileCache,
    private val storage: SoundMapStore,
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private val logger: Logger2,
) {

    private val artifactFlow = MutableStateFlow<FlowFieldArtifact?>(null)
    val artifact: StateFlow<FlowFieldArtifact?> = artifactFlow.asStateFlow()

    private val stateFlow = MutableStateFlow<FlowFieldComputationState>(FlowFieldComputationState.Idle)
    val state: StateFlow<FlowFieldComputationState> = stateFlow.asStateFlow()

    private val enabledFlow = MutableStateFlow(false)
    private val revisionFlow = MutableStateFlow(0)
    private var started = false

    /** Launch the background loop. Idempotent. */
    fun start() {
        // A second call returns without launching another loop.
        if (started) return
        started = true
        scope.launch {
            // collectLatest cancels a running restoreSoundMap when the flag changes. Turning the
            // flag off clears the artifact and resets the state.
            features.soundMapEnabled.collectLatest { enabled ->
                if (!enabled) {
                    artifactFlow.value = null
                    stateFlow.value = FlowFieldComputationState.Idle
                    return@collectLatest
                }
                restoreSoundMap()
            }
        }
    }

    /** Updates the enabled flag that feeds the layout trigger and, while the analyzer runs, the re-layout threshold. */
    fun setEnabled(enabled: Boolean) {
        enabledFlow.value = enabled
    }

    /** Forces a full re-layout on the next pass. */
    fun incrementRevision() {
        // update applies the increment atomically, so concurrent calls are not lost.
        revisionFlow.update { it + 1 }
    }

    /**
     * The service body, while the feature flag is on. It first adopts the persisted sound map as an
     * immediate preview, then on every relevant change re-lays-out the whole map when forced (no map yet or
     * a new revision) or when enough new profiles have arrived, otherwise inserts the missing tracks into
     * the existing layout, and persists the result.
     *
     * The re-layout threshold is raised while the analyzer is running. After missing tracks were inserted,
     * the next pass waits (at most [SAVE_INTERVAL]) for a new revision.
     */
    private suspend fun restoreSoundMap() {
        stateFlow.value = FlowFieldComputationState.Idle
        // Adopt the persisted sound map as the preview, so the grid appears before any re-compute.
        var cachedPoints: MutableMap<TrackId, SoundMapPoint> = mutableMapOf()
        var cachedCount = 0
        var effectiveSpacing = 0.0
        storage.load()?.let { stored ->
            if (stored.key == MAP_KEY && stored.layoutSpacing > 0) {
                cachedPoints =
                    stored.points
                        .mapNotNull { point ->
                            point.id.toLongOrNull()?.let { it to SoundMapPoint(point.x, point.y) }
                        }.toMap(mutableMapOf())
                cachedCount = stored.laidOutCount
                effectiveSpacing = stored.layoutSpacing
                publishArtifact(cachedPoints)
            }
        }
        // Starting from the current revision means a restored map is not re-laid out just because
        // the loop began.
        var revisionForLayout = revisionFlow.value

        // Wake on an analysis trigger, the enabled flag, a new revision, or a change in whether the analyzer
        // is running. The running state also raises the re-layout threshold.
        val failureTrigger = analysisService.failureCount
        // distinctUntilChanged wakes the combine only on running-state transitions, not on every
        // analyzer state update.
        val scanningFlow = analysisService.state.map { it.isRunning }.distinctUntilChanged()
        combine(
            failureTrigger,
            enabledFlow,
            revisionFlow,
            scanningFlow,
        ) { _, enabled, revision, scanning -> Triple(enabled, revision, scanning) }
            .conflate() // don't pile up if a layout/save takes a while
            .collect { (enabled, revision, scanning) ->
                try {
                    val profiles = profileCache.snapshot()
                    // A full re-layout is forced when there is no map yet or the revision changed since the
                    // last layout.
                    val forceFullLayout = cachedPoints.isEmpty() || revision != revisionForLayout
                    // Gate with some hysteresis to avoid constant re-layouts while analyses are completing quickly.
                    val relayoutMultiplier =
                        when {
                            // When the analyzer is idle the enabled flag has no effect on the
                            // threshold.
                            !scanning -> 1.05
                            enabled -> 2.0
                            else -> 1.5
                        }
                    var pointsChanged = false
                    // Below 20 profiles nothing is laid out or inserted. The pass still publishes
                    // and sets Done.
                    if (profiles.size >= 20) {
                        // Example: with 100 laid-out tracks and the analyzer idle, a full
                        // re-layout starts at 105 profiles. While it runs, the threshold is 200 if
                        // enabled and 150 if not.
                        if (forceFullLayout ||
                            profiles.size >= (cachedCount * relayoutMultiplier)
                        ) {
                            revisionForLayout = revision
                            // A forced layout starts from scratch. Otherwise the current points
                            // and spacing are handed over as the starting layout.
                            val existingLayout = if (forceFullLayout) null else SoundMapLayoutResult(cachedPoints, effectiveSpacing)
                            // [runLayout] publishes the LAYOUT stage so the UI shows the recalculation instead of
                            // holding the previous map while the layout runs.
                            val layoutResult = runLayout(profiles, existingLayout)
                            cachedPoints = layoutResult.points.toMutableMap()
                            // cachedCount counts only tracks placed by a full layout. Incremental
                            // saves pass it unchanged, so inserted tracks never raise the
                            // re-layout threshold.
                            cachedCount = cachedPoints.size
                            effectiveSpacing = layoutResult.layoutSpacing
                            saveSoundMap(cachedPoints, cachedCount, effectiveSpacing, true)
                        } else {
                            // Incremental case: insert the new tracks next to similar mapped ones, leaving the
                            // existing points where they are.
                            val filled = fillMissingPoints(profiles.keys, cachedPoints)
                            pointsChanged = filled
                            if (filled) {
                                saveSoundMap(cachedPoints, cachedCount, effectiveSpacing, false)
                            }
                        }
                    }
                    publishArtifact(cachedPoints)
                    // After inserting tracks, hold off the next pass until the revision changes, so rapid-fire
                    // analysis results don't publish and save a new map in rapid succession.
                    if (pointsChanged) {
                        // The revision is captured before waiting, so any later call to
                        // incrementRevision ends the wait. While waiting, the collector stays busy
                        // and conflate keeps only the newest combined value for the next pass.
                        val publishedRevision = revisionForLayout
                        // Give up waiting after [SAVE_INTERVAL].
                        withTimeoutOrNull(SAVE_INTERVAL) { revisionFlow.first { it != publishedRevision } }
                    }
                } catch (e: CancellationException) {
                    // Rethrowing keeps cancellation working, both from collectLatest when the
                    // feature flag changes and from scope shutdown. Without it the generic catch
                    // would swallow it and report Failed.
                    throw e
                } catch (e: Exception) {
                    // Keep showing the last good map (artifactFlow untouched); log loudly, don't crash.
                    logger.errorWithThrowable("SoundMap", e) { "Sound map failed" }
                    stateFlow.value = FlowFieldComputationState.Failed(e.message ?: "Sound map failed")
                }
            }
    }

    /** Lays out the map for the profiles in [cached], optionally starting from [existing]. The LAYOUT stage
     *  is published first so the UI shows progress while the layout runs. */
    private suspend fun runLayout(
        cached: Map<TrackId, FloatArray>,
        existing: SoundMapLayoutResult?,
    ): SoundMapLayoutResult {
        // This is set on the caller's context before the layout moves to the dispatcher, so the
        // stage appears before the work starts.
        stateFlow.value = FlowFieldComputationState.Running(FlowFieldComputationState.Stage.LAYOUT)
        val layout =
            withContext(dispatcher) {
                SoundEmbedder.layout(cached, existing)
            }
        logger.info("SoundMap") {
            "Sound map laid out " + (if (existing != null) "again" else "from scratch") + ": " + layout.points.size + " tracks"
        }
        return layout
    }

    /**
     * Persists [cached] as the stored sound-similarity map, showing [FlowFieldComputationState.Stage.SAVING]
     * only when [announce] is true. Doesn't publish the artifact; the caller does.
     * A save failure is logged and swallowed.
     */
    private suspend fun saveSoundMap(
        cached: Map<TrackId, SoundMapPoint>,
        laidOutCount: Int,
        layoutSpacing: Double,
        announce: Boolean,
    ) {
        if (announce) {
            stateFlow.value = FlowFieldComputationState.Running(FlowFieldComputationState.Stage.SAVING)
        }
        try {
            storage.save(StoredSoundMap(MAP_KEY, laidOutCount, layoutSpacing, cached.toFlowPoints()))
        } catch (e: CancellationException) {
            // Cancellation propagates. Any other save failure only logs, and the in-memory map
            // keeps the new points.
            throw e
        } catch (e: Exception) {
            logger.warn("SoundMap") { "Could not save the sound map: " + e.message }
        }
    }

    /**
     * Inserts every never-mapped track into [cache], each near the first of its 40 most similar tracks that
     * is already mapped, leaving every other point where it was. Tracks are visited in ascending id order.
     * Returns whether any point was added.
     */
    private suspend fun fillMissingPoints(
        profileIds: Set<TrackId>,
        cache: MutableMap<TrackId, SoundMapPoint>,
    ): Boolean {
        var changed = false
        profileIds
            .filter { it !in cache }
            .sorted() // deterministic order
            .forEach { id ->
                val anchor = profileCache.findSimilarTracks(id, limit = 40).firstNotNullOfOrNull { cache[it.trackId] }
                // A track whose 40 most similar tracks are all unmapped stays out of the map and
                // is retried on later passes.
                if (anchor != null) {
                    cache[id] = SoundEmbedder.jitter(id, anchor)
                    changed = true
                }
            }
        return changed
    }

    private fun publishArtifact(cache: Map<TrackId, SoundMapPoint>) {
        // An empty cache leaves the previous artifact in place, but the state still becomes Done.
        if (cache.isNotEmpty()) {
            artifactFlow.value =
                FlowFieldArtifact(
                    geometryHash = "$MAP_KEY:${cache.size}:${cache.hashCode()}",
                    seed = 42,
                    params = FlowFieldLayoutParams.Default,
                    anchors = emptyList(),
                    tracks = cache.toFlowPoints(),
                    orphans = emptyList(),
                )
        }
        stateFlow.value = FlowFieldComputationState.Done
    }

    /**
     * Points are sorted by id so the stored and published lists have a stable order for the same
     * map.
     */
    private fun Map<TrackId, SoundMapPoint>.toFlowPoints(): List<FlowFieldPoint> = entries.sortedBy { it.key }.map { (id, point) -> FlowFieldPoint(id.toString(), point.x, point.y) }

    companion object {
        /** Logical map id stored alongside the coordinates; a different key makes an old file ignorable */
        private const val MAP_KEY = "discogs-effnet-bsdynamic-1/layout-2"

        /** Maximum time to wait for a new revision after inserting tracks */
        val SAVE_INTERVAL: Duration = 30.seconds
    }
}
