package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.CollectionSnapshotResponse
import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.data.sync.CollectionBackupSync
import com.velnoro.data.sync.CollectionSyncRebaselineGate
import com.velnoro.data.sync.SyncSizeEstimator
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.artwork.ArtworkBackup
import com.velnoro.p3.domain.artwork.MirrorBackfill
import com.velnoro.djlibrary.domain.core.AccountSyncKeys
import com.velnoro.app.domain.sync.LibraryWriteGate
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.p3.platform.sync.collection.CollectionSyncClient
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Orchestrator for collection sync operations.
 */
class CollectionSyncOrchestrator(
    private val collectionClient: CollectionSyncClient,
    private val outboxDao: OutboxDao,
    private val cursor: CollectionSyncCursor,
    private val collectionStore: SyncSizeEstimator,
    private val syncStore: CollectionBackupSync,
    private val backoff: CollectionSyncHealthMonitor,
    private val progressTracker: CollectionSyncJobTracker,
    private val batchWriter: CollectionSyncer,
    private val clientIdProvider: SyncLabel,
    private val preferences: PreferencesRepository,
    private val authProvider: AuthStateService,
    private val sessionReporter: SavedFilterReconciler,
    private val logger: Logger2,
    private val repairPlanner: CollectionInboundRepairPlanner,
    private val dispatcher: CoroutineDispatcher,
    private val accountSwitchGate2: CollectionSyncDebugger,
    private val collectionClient2: CollectionSyncPlanner,
    private val connectivityGate: CollectionVisibilityBackfill? = null,
    private val consistencyChecker: CollectionInboundApplyEngine,
    private val syncMetaDao: SyncMetaDao? = null,
    private val progressTracker2: CollectionState,
    private val rebaselineGate: CollectionSyncRebaselineGate? = null,
    private val accountSyncKeys: AccountSyncKeys? = null,
    private val accountSwitchGate: CollectionSyncAccountSwitchGate? = null,
    private val lockHelper: LibraryWriteGate,
    private val productionDedicatedJob: CollectionDigestSync? = null,
    private val debugSink: ArtworkBackup? = null,
    private val pendingDrain: MirrorBackfill? = null,
    private val statusFlow: StateFlow<ReviewHold?>,
    ) {

    private val syncMutex = Mutex()

    private val captureKeys: CaptureKeyIndex

    private var lastKnownSeq: Long? = null

    private var seqByKey: Map<String, Long>? = null

    private var cycleCount = 0

    private val cycleTracker: CycleTracker

    private var initialized = false

    // Volatile so a write to this flag made on one thread is visible to a read on another without
    // taking a lock.
    @Volatile
    private var yieldRequested = false

    private var restartPull = false

    /**
     * Fetches a collection snapshot from [collectionClient].
     */
    private suspend fun fetchSnapshotResult(
        snapshotKey: Long,
        accountId: String,
        clientId: String,
        schemaVersion: Int,
    ): Result<CollectionSnapshotResponse> =
        collectionClient.fetchSnapshot(
            accountId = accountId,
            clientId = clientId,
            schemaVersion = schemaVersion,
            sinceSeq = snapshotKey,
        )

    /**
     * Runs a phase and logs its duration when it took at least [SLOW_PHASE_THRESHOLD_MS].
     */
    private suspend fun <T> timedPhase(label: String, block: suspend () -> T): T {
        // Wall-clock time, so a clock adjustment during the phase can skew elapsed. A negative
        // result stays under the threshold and is not logged.
        val startedAt = Clock.System.now().toEpochMilliseconds()
        val result = block()
        val elapsed = Clock.System.now().toEpochMilliseconds() - startedAt
        // Inclusive. A 5000ms phase is logged and a 4999ms one is not.
        if (elapsed >= SLOW_PHASE_THRESHOLD_MS) {
            logger.info(TAG) { "Collection sync phase took ${elapsed}ms: $label" }
        }
        return result
    }

    /**
     * Like [timedPhase], but runs the phase on [dispatcher]; the measured time starts before
     * switching onto it.
     */
    private suspend fun <T> runTimed(label: String, block: suspend () -> T): T {
        // Taken before withContext, so elapsed also covers the wait to get onto dispatcher. A
        // short block on a busy dispatcher can still cross the threshold.
        val startedAt = Clock.System.now().toEpochMilliseconds()
        return withContext(dispatcher) {
            val result = block()
            // Measured after block returns and still on dispatcher, so the log line is written
            // from that context too.
            val elapsed = Clock.System.now().toEpochMilliseconds() - startedAt
            if (elapsed >= SLOW_PHASE_THRESHOLD_MS) {
                logger.info(TAG) { "Collection sync phase took ${elapsed}ms: $label" }
            }
            result
        }
    }

    /**
     * Toggle a sync phase. A skipped phase is not toggled at all.
     */
    private suspend fun setPhaseEnabled(skipped: Boolean, enabled: Boolean) {
        // Returning first leaves progressTracker2 untouched: a skipped phase is neither enabled,
        // disabled nor reset.
        if (skipped) return
        progressTracker2.setEnabled(enabled)
        // Only disabling resets. Enabling again keeps whatever state progressTracker2 already
        // holds.
        if (!enabled) progressTracker2.reset()
    }

    // orderedCatchUpUnsupported defaults to false, so a pull reports it only when it sets the flag
    // itself.
    private data class PullOutcome(
        val pulledAny: Boolean,
        val reachedHead: Boolean,
        /** True when the pull could not do an ordered catch-up. */
        val orderedCatchUpUnsupported: Boolean = false,
    )

    /** Logged when collection sync yields to a waiting platform sync. */
    private fun yieldMessage(): String =
        "Collection sync letting a waiting platform sync go first; the rest waits for the next cycle"

    /** Logged for a source track without a capture key, which integrity repair leaves out. */
    private fun uncapturableMessage(track: UncapturableSourceTrack): String =
        "Collection sync cannot capture source track ${track.trackId} of ${track.sourceId}" +
            " (idAtSource=${track.idAtSource}, parentTrackId=${track.parentTrackId})" +
            ": it has no capture key (parent track or instance missing, or a blank id); integrity repair leaves it out"

    /** Timing summary of an integrity check. */
    private fun integrityCheckMessage(scan: SetupTagIntegrityScan): String =
        "Collection sync integrity check of ${scan.sourceCount} source(s) took ${scan.elapsedMs}ms"

    private fun gapDescription(gap: SourceGap): CharSequence = gap.describe()

    // joinToString uses its default ", " separator. Two gaps give "repairing 2 integrity gap(s):
    // <first>, <second>". An empty list gives "0 integrity gap(s): " with nothing after it.
    private fun repairingGapsMessage(gaps: List<SourceGap>): String =
        "Collection sync repairing ${gaps.size} integrity gap(s): ${gaps.joinToString { gapDescription(it) }}"

    private fun repairFailedMessage(label: String): String =
        "Collection sync repair could not capture $label; not retried until the app restarts"

    // The same label and elapsed time are reported either way. Only the wording tells a finished
    // repair from one that stopped early.
    private fun repairOutcomeMessage(repaired: Boolean, label: String, elapsedMs: Long): String =
        if (repaired) {
            "Collection sync repaired $label in ${elapsedMs}ms"
        } else {
            "Collection sync stopped repairing $label after ${elapsedMs}ms"
        }

    private fun rebaselineProceedingMessage(pendingRows: Int): String =
        "Upgrade rebaseline proceeding with $pendingRows inbox row(s) still waiting"

    private fun roamingPreferencesMissingMessage(): String =
        "Recorded roaming preferences missing from the sync ledger"

    private fun cursorResetMessage(from: Long, serverHighest: Long): String =
        "Resetting collection sync pull cursor from $from (server highest=$serverHighest)"

    private fun accountChangedMessage(): String =
        "Collection sync account changed; pulling the new account from the start"

    private companion object {
        const val TAG = "CollectionSyncOrchestrator"

        /** Phases taking at least this long are logged. */
        const val SLOW_PHASE_THRESHOLD_MS = 5000L
    }
}
