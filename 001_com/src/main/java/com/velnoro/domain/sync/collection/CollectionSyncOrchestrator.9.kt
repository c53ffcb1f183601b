package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.CollectionCoverageResponse
import com.velnoro.p3.api.sync.CollectionDigestValue
import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.data.sync.CollectionBackupSync
import com.velnoro.data.sync.SyncSizeEstimator
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.artwork.ArtworkBackup
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.sync.collection.CollectionSyncClient
import com.velnoro.p3.platform.sync.collection.logSyncFailure
import kotlinx.coroutines.CoroutineDispatcher

internal const val SYNC_TAG: String = "CollectionSyncOrchestrator"

class CollectionSyncOrchestrator internal constructor(
    private val collectionClient: CollectionSyncClient,
    private val outboxDao: OutboxDao,
    private val syncStore: CollectionBackupSync,
    private val collectionStore: SyncSizeEstimator,
    private val collectionClient2: CollectionSyncPlanner,
    internal val clock: CollectionSyncCursor,
    private val backoff: CollectionSyncHealthMonitor,
    private val preferences: PreferencesRepository,
    private val clientIdProvider: ClientIdProvider,
    private val logger: Logger2,
    private val accountSwitchGate: CollectionSyncDebugger,
    private val dispatcher: CoroutineDispatcher,
    private val mutex: CollectionInboundRepairPlanner,
    private val sessionReporter: SavedFilterReconciler,
    private val connectivityGate: CollectionVisibilityBackfill?,
    private val config: CollectionSyncOrchestratorConfig,
    private val syncMetaDao: SyncMetaDao?,
    private val progressTracker2: CollectionState,
    private val postSyncHook: CollectionDigestSync? = null,
    private val debugSink: ArtworkBackup? = null,
    private val syncOptions: CollectionHealTracker,
) {
    private companion object

    /** Guards [runRoundIfIdle] against re-entry while a round is in flight. */
    private var repairing: Boolean = false

    /** Rounds in a row that made no progress; reset by any progressing or forced round. */
    private var lagCount: Int = 0

    // Snapshot of the last coverage response.
    internal var cachedServerSeq: Long? = null
    private var lastRemoteVersions: Map<String, Long>? = null
    private var baselineSeq: Long? = null
    private var nestedSeqs: Map<String, Map<String, Long>>? = null
    private var digestsByKey: Map<String, CollectionDigestValue>? = null

    private val repairCounter = CollectionRepairCounter()

    /** Set once [lagCount] reaches the configured threshold while heals are still pending. */
    @Volatile
    private var stalled: Boolean = false

    /** While set, gated captures of marked rows are skipped. */
    private var rebaselinePending: Boolean = false

    private suspend fun backUpArtwork(): Boolean {
        // Returns false when there is no backup or none is due; otherwise it returns whether the
        // step succeeded.
        val backup = debugSink ?: return false
        if (!shouldBackUpArtwork()) return false
        return runStep("back up artwork") { backup.backUp() }.succeeded()
    }

    private suspend fun captureMarkedRows(honorRebaselineGate: Boolean = true) {
        val digestSync = postSyncHook ?: return
        // Passing false bypasses the rebaseline gate; the flag is passed through to the capture as
        // well.
        if (honorRebaselineGate && rebaselinePending) return
        runWithLock("capture marked rows") { digestSync.captureMarkedRows(honorRebaselineGate) }
    }

    private fun isDigestCatchUpReady(): Boolean = postSyncHook != null && digestsByKey != null

    private suspend fun catchUpDigests(digestSync: CollectionDigestSync): Boolean? {
        val digests = digestsByKey ?: return null
        val serverSeq = cachedServerSeq ?: return null
        publishDebugStatus(CollectionSyncDebugStatus.Phase.PULLING, "catching up \u00b7 comparing digests")
        // Returns null, leaving the cursor and counter untouched, when digests, the server seq or
        // the catch-up result is missing.
        val result = digestSync.catchUp(digests) { block ->
            runWithLock("digest catch-up") { block() }
        } ?: return null
        repairCounter.add(result.appliedCount() + result.removedCount())
        // The cursor advances to the seq captured from the coverage snapshot, not to any value
        // seen during catch-up.
        clock.advanceLastPullCursor(serverSeq)
        return result.isConsistent()
    }

    private fun trackStep(label: String): StepTracker = StepTracker(label)

    private suspend fun runRoundIfIdle() {
        if (repairing) return
        repairing = true
        try {
            runSyncOnce()
        } finally {
            repairing = false
        }
    }

    private suspend fun rewindCursorIfAheadOfServer() {
        // Without a server seq the cursor is left as is.
        val serverSeq = fetchServerSeq() ?: return
        val cursor = clock.lastPullCursor()
        if (cursor > serverSeq) {
            logger.log(SYNC_TAG) { "pull cursor $cursor is ahead of server seq $serverSeq; rewinding" }
            // The local cursor is past what the server reports; start over from zero.
            clock.rewindLastPullCursor(0L)
        }
    }

    private fun recordRoundProgress(madeProgress: Boolean, forced: Boolean = false) {
        if (!madeProgress && !forced) {
            // With a threshold of 3, the third round in a row without progress marks the round
            // stalled, but only while heals are still pending.
            lagCount++
            stalled = lagCount >= config.lagRoundThreshold() && syncOptions.pendingHeals().isNotEmpty()
            return
        }
        // A forced round clears the lag even when it made no progress.
        lagCount = 0
        stalled = false
    }

    private suspend fun publishHealth() {
        backoff.refresh(
            hasPendingHeals = syncOptions.pendingHeals().isNotEmpty(),
            healSnapshot = syncOptions.healSnapshot(),
        )
    }

    private suspend fun fetchCoverage(): CollectionCoverageResponse? {
        val coverage = collectionClient.fetchCoverage(false).getOrElse { error ->
            logSyncFailure(logger, SYNC_TAG, "coverage", error)
            return null
        }
        applyCoverage(coverage)
        // Source counts are fetched only while progress is being tracked, or on a first pull
        // (cursor 0) against a server that already holds data; otherwise the summary coverage is
        // enough.
        val needsSourceCounts = progressTracker2.state().value != null ||
            (clock.lastPullCursor() == 0L && coverage.highestServerSeq > 0L)
        if (!needsSourceCounts) return coverage
        val detailed = collectionClient.fetchCoverage(true).getOrElse { error ->
            logSyncFailure(logger, SYNC_TAG, "coverage source counts", error)
            // If the detailed fetch fails, the summary coverage already applied stays in place and
            // is returned, so the round can go on without source counts.
            return coverage
        }
        applyCoverage(detailed)
        return detailed
    }

    private fun applyCoverage(response: CollectionCoverageResponse) {
        cachedServerSeq = response.highestServerSeq
        lastRemoteVersions = response.counts
        // Prefer the server's live count; fall back to the sum of the per-type counts.
        baselineSeq = response.liveRecordCount.takeIf { it > 0L }
            ?: response.counts.values.sum().takeIf { it > 0L }
        nestedSeqs = response.sourceCounts
        digestsByKey = response.typeDigests
    }
}
