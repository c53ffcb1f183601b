package com.velnoro.layout.domain.graph.flowfield

import com.velnoro.p3.data.graph.flowfield.CachedFlowFieldArtifact
import com.velnoro.p3.data.graph.flowfield.FlowFieldArtifactCache
import com.velnoro.p3.data.graph.flowfield.FlowFieldSnapshotSource
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

/**
 * Projects flow-field snapshots into a [FlowFieldArtifact], manages cache fallback
 * and rebuild delays, and exposes the active artifact.
 *
 * Loads a cached artifact first, then rebuilds when the geometry hash changes.
 */
class FlowFieldProjection(
    private val store: FlowFieldSnapshotSource,
    private val cache: FlowFieldArtifactCache,
    private val layoutParams: FlowFieldLayoutParams,
    private val layoutConfigHash: String,
    private val artifactBuilder: FlowFieldArtifactFactory,
    private val snapshotSource: FlowFieldChangeSource,
    private val scope: CoroutineScope,
    private val logger: Logger2,
    private val clock: Clock,
    private val idleDelayMillis: Duration,
    private val activeDelayMillis: Duration
) {
    private val artifactState = MutableStateFlow<FlowFieldArtifact?>(null)
    val artifactFlow: StateFlow<FlowFieldArtifact?> = artifactState.asStateFlow()

    private val computationState = MutableStateFlow<FlowFieldComputationState>(FlowFieldComputationState.Idle)
    val computationStateFlow: StateFlow<FlowFieldComputationState> = computationState.asStateFlow()

    // Incremented by [requestRetry] so that [collectLatest]
    // re-triggers even when the geometry key hasn't changed.
    private val retryGeneration = MutableStateFlow(0L)

    // While changes are reported and an artifact exists, sample the store
    // periodically; otherwise follow the store's snapshots directly.
    private fun projectSnapshots(): Flow<FlowFieldSnapshot> = combine(
        snapshotSource.observeChanged(),
        artifactState
    ) { changed, artifact -> changed && artifact != null }
        .distinctUntilChanged()
        .transformLatest { hasArtifact ->
            emitAll(
                if (hasArtifact) {
                    flow {
                        // Slow-poll with a delay between snapshot reads
                        // instead of following every emission.
                        while (true) {
                            // first() takes one current snapshot per round instead of following
                            // every emission.
                            emit(store.observeSnapshots().first())
                            delay(FlowFieldTimeouts.idleTimeout)
                        }
                    }
                } else {
                    store.observeSnapshots()
                }
            )
        }

    private var pipelineJob: Job? = null

    /** Starts the projection pipeline. A second call returns the existing job. */
    fun start(): Job {
        // Repeated calls share the same job, so only one pipeline runs per instance while that job
        // is kept.
        if (pipelineJob != null) return pipelineJob!!
        pipelineJob = scope.launch {
            runPipeline()
        }
        return pipelineJob!!
    }

    /** Forces the pipeline to retry the build. */
    fun requestRetry() {
        // update increments atomically, so concurrent calls never lose a generation.
        retryGeneration.update { it + 1 }
    }

    private suspend fun runPipeline() {
        // Try to load a cached artifact before entering the build pipeline.
        loadFromCache(layoutConfigHash)

        // Set once a sync has been seen; selects the active delay and is cleared
        // after that delay has completed.
        var hadChangeSinceLastBuild = false
        // Retry generation of the last build that ended in the ready state.
        var lastBuildGeneration = 0L

        // After a caught failure the whole combine is rebuilt, which resubscribes to every
        // upstream flow.
        while (currentCoroutineContext().isActive) {
            try {
                combine(
                    projectSnapshots(),
                    snapshotSource.observeChanged(),
                    retryGeneration
                ) { snapshot, syncActive, retryGen ->
                    ProjectionRequest(snapshot, syncActive, retryGen)
                }.collectLatest { request ->
                    val desiredKey = ProjectionKey(request.snapshot.geometryHash, layoutConfigHash)
                    // Read once per request; a build later in this block does not change this
                    // value.
                    val hasValidArtifact = artifactState.value != null

                    if (request.syncActive && hasValidArtifact) {
                        // Remember the sync for the next delay, but do not
                        // rebuild yet; only mark the current artifact as stale.
                        hadChangeSinceLastBuild = true
                        // Stale is shown only when the geometry or config really differs from what
                        // is published; a sync on the same key leaves the state alone.
                        if (lastProjectionKey != desiredKey) {
                            computationState.value = FlowFieldComputationState.Stale
                        }
                        return@collectLatest
                    }

                    if (request.syncActive) {
                        hadChangeSinceLastBuild = true
                    }

                    val snapshotChanged = lastProjectionKey != desiredKey
                    // Nothing to rebuild when the key is unchanged and no retry was requested.
                    val failedBuildRetry = request.retryGeneration != lastBuildGeneration &&
                        lastProjectionKey == desiredKey
                    if (!snapshotChanged && !failedBuildRetry) {
                        computationState.value = FlowFieldComputationState.Ready
                        return@collectLatest
                    }

                    if (!hasValidArtifact) {
                        // No artifact yet — build immediately, no idle delay.
                        buildAndCache(request.snapshot, desiredKey)
                    } else {
                        // Idle delay before building. Keep the current artifact on
                        // screen until this delay has actually completed.
                        computationState.value = FlowFieldComputationState.Waiting
                        // The build uses the snapshot that started this delay; a newer snapshot
                        // restarts the block rather than altering this one.
                        val scheduledSnapshot = request.snapshot
                        // collectLatest cancels this delay when a newer request arrives, so the
                        // current artifact stays published and hadChangeSinceLastBuild stays set
                        // for the next request's delay.
                        delay(if (hadChangeSinceLastBuild) activeDelayMillis else idleDelayMillis)
                        hadChangeSinceLastBuild = false
                        buildAndCache(scheduledSnapshot, desiredKey)
                    }
                    // Record the generation only after a successful build. For example, if a build
                    // fails while lastBuildGeneration is 0 and requestRetry then raises the
                    // generation to 1 with the key unchanged, failedBuildRetry is true and the
                    // build runs again. Once it reaches Ready, the value becomes 1 and the same
                    // request no longer rebuilds.
                    if (computationState.value == FlowFieldComputationState.Ready) {
                        lastBuildGeneration = request.retryGeneration
                    }
                }
                // The pipeline is meant to run until cancelled, so the only
                // path out of collectLatest is an upstream flow that stopped unexpectedly.
                logger.warn("FlowFieldProjection") { "Flow-field snapshot pipeline completed unexpectedly" }
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logger.errorWithThrowable("FlowFieldProjection", e) {
                    "Flow-field snapshot pipeline failed; retaining last good artifact"
                }
                // Only show Failed if there's no artifact to display; otherwise
                // the last known-good artifact stays published.
                if (artifactState.value == null) {
                    computationState.value = FlowFieldComputationState.Failed(
                        e.message ?: "Graph preparation failed"
                    )
                }
                // Back off briefly before retrying to avoid a tight crash loop if the
                // failure is deterministic.
                delay(2.seconds)
            }
        }
    }

    /**
     * Equality covers both hashes, so a config change alone forces a rebuild.
     */
    private data class ProjectionKey(
        val geometryHash: String,
        val layoutConfigHash: String
    )

    private data class ProjectionRequest(
        val snapshot: FlowFieldSnapshot,
        val syncActive: Boolean,
        val retryGeneration: Long
    )

    private suspend fun loadFromCache(layoutConfigHash: String) {
        val cached = cache.load(layoutConfigHash)
        if (cached == null) {
            logger.info("FlowFieldProjection") { "Flow-field cache miss" }
            return
        }
        if (!isValid(cached)) {
            logger.warn("FlowFieldProjection") { "Ignoring inconsistent flow-field cache entry" }
            return
        }
        artifactState.value = cached.artifact
        /**
         * Seeding the key from the cache means a first snapshot with the same geometry hash
         * reports Ready without rebuilding.
         */
        lastProjectionKey = ProjectionKey(cached.geometryHash, cached.layoutConfigHash)
        computationState.value = FlowFieldComputationState.Ready
        logger.info("FlowFieldProjection") {
            "Flow-field cache hit: tracks=${cached.artifact.tracks.size + cached.artifact.orphans.size}, anchors=${cached.artifact.anchors.size}"
        }
    }

    /**
     * Null until a cache hit or a completed build, and null never equals a key, so the first
     * request always builds.
     */
    private var lastProjectionKey: ProjectionKey? = null

    private suspend fun buildAndCache(snapshot: FlowFieldSnapshot, key: ProjectionKey) {
        val buildStartedAt = clock.now()
        try {
            computationState.value = FlowFieldComputationState.Running(FlowFieldComputationState.Stage.LAYOUT)
            val artifact = artifactBuilder.buildArtifact(snapshot, layoutParams)
            // buildArtifact may finish after cancellation; checking here keeps a superseded
            // artifact out of the cache and out of artifactState.
            currentCoroutineContext().ensureActive()

            computationState.value = FlowFieldComputationState.Running(FlowFieldComputationState.Stage.SAVING)
            cache.store(artifact, layoutConfigHash)
            currentCoroutineContext().ensureActive()

            // Publish only after the save succeeds, and set the key before Ready so a request
            // seeing Ready also sees the matching key.
            artifactState.value = artifact
            lastProjectionKey = key
            computationState.value = FlowFieldComputationState.Ready
            logger.info("FlowFieldProjection") {
                "Flow-field build complete: durationMs=${(clock.now() - buildStartedAt).inWholeMilliseconds}, tracks=${snapshot.tracks.size}, lists=${snapshot.lists.size}, anchors=${artifact.anchors.size}"
            }
        } catch (e: CancellationException) {
            // Cancellation, e.g. when collectLatest receives a newer request,
            // must propagate — do not swallow.
            throw e
        } catch (e: Throwable) {
            // Surface the error; the last good artifact stays published.
            logger.errorWithThrowable("FlowFieldProjection", e) {
                "Flow-field build failed; retaining last good artifact"
            }
            // Unlike the pipeline-level handler, this reports Failed even when an older artifact
            // is still published.
            computationState.value = FlowFieldComputationState.Failed(
                e.message ?: "Graph preparation failed"
            )
        }
    }

    /**
     * A cached entry is used only at version 1 and only when the artifact's own geometry hash
     * matches the hash it was stored under.
     */
    private fun isValid(cached: CachedFlowFieldArtifact): Boolean =
        cached.artifact.version == 1 &&
            cached.artifact.geometryHash == cached.geometryHash
}
