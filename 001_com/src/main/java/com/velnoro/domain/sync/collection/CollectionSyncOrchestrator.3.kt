package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.CollectionDigestValue
import com.velnoro.p3.data.room.BackgroundWrites
import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.p3.data.room.daos.SyncDeadLetterDao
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
import com.velnoro.platform.auth.AuthState
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.platform.auth.EntitlementManager
import com.velnoro.p3.platform.sync.collection.CollectionSyncClient
import com.velnoro.p3.platform.sync.collection.CollectionSyncErrors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CollectionSyncOrchestrator(
    private val collectionClient: CollectionSyncClient,
    private val outboxDao: OutboxDao,
    private val consistencyChecker: CollectionInboundApplyEngine,
    private val syncStore: CollectionBackupSync,
    private val collectionStore: SyncSizeEstimator,
    private val collectionClient2: CollectionSyncPlanner,
    private val batchWriter: CollectionSyncer,
    internal val clock: CollectionSyncCursor,
    private val backoff: CollectionSyncHealthMonitor,
    private val preferences: PreferencesRepository,
    private val authProvider: AuthStateService,
    private val authRefresher: EntitlementManager,
    private val clientIdProvider: MergeOptions,
    private val logger: Logger2,
    private val accountSwitchGate: CollectionSyncDebugger,
    private val dispatcher: CoroutineDispatcher,
    private val mutex: CollectionInboundRepairPlanner,
    private val sessionReporter: SavedFilterReconciler,
    private val connectivityGate: CollectionVisibilityBackfill?,
    private val config: CollectionSyncOrchestratorConfig,
    private val syncMetaDao: SyncMetaDao?,
    private val progressTracker2: CollectionState,
    private val rebaselineGate: CollectionSyncRebaselineGate?,
    private val deadLetterDao: SyncDeadLetterDao?,
    private val accountSyncKeys: AccountSyncKeys?,
    private val accountSwitchGate2: CollectionSyncAccountSwitchGate?,
    private val lockHelper: LibraryWriteGate,
    private val postSyncHook: CollectionDigestSync?,
    private val debugSink: ArtworkBackup?,
    private val pendingDrain: MirrorBackfill?
) {
    private companion object

    private val statusFlow: StateFlow<CollectionSyncItem?> = progressTracker2.itemFlow()
    private val statusFlow2: StateFlow<ReviewHold> = progressTracker2.reviewHoldFlow()
    private val lock: Mutex = Mutex()
    private val syncOptions: CollectionHealTracker =
        CollectionHealTracker(config.healLimit, config.healWindow, config.healCooldown, logger)
    private val mergeEngine: CollectionCoverageHealer =
        CollectionCoverageHealer(sessionReporter, collectionStore, syncStore, mutex, consistencyChecker)
    private val collectionFetcher: CollectionOutboxPusher = CollectionOutboxPusher(
        collectionClient,
        outboxDao,
        clientIdProvider,
        logger,
        config.pushBatchSize,
        syncMetaDao,
        deadLetterDao
    )
    private var baselineTaken: Boolean = false
    private var lagCount: Int = 0
    internal var cachedServerSeq: Long? = null
    private var lastRemoteVersions: Map<String, Long>? = null
    private var baselineSeq: Long? = null
    private var nestedSeqs: Map<String, Map<String, Long>>? = null
    private var digestsByKey: Map<String, CollectionDigestValue>? = null
    private var repairAttempts: Int = 0
    private val progressTracker: CollectionSyncJobTracker =
        CollectionSyncJobTracker(config.jobTimeout, config.jobInterval)
    private var allCountsZero: Boolean = false
    private var stallCount: Int = 0
    private var lastPending: Int = Int.MAX_VALUE
    // Volatile because isSyncing and isCancelled read these flags without holding the mutex.
    @Volatile private var syncing: Boolean = false
    @Volatile private var cancelled: Boolean = false
    private var stallPending: Boolean = false
    private var stallReported: Boolean = false
    private val runner: CollectionSyncRunner = CollectionSyncRunner(this)
    private val callback: CollectionOutboxPusher.PushListener = object : CollectionOutboxPusher.PushListener {
        override suspend fun onStatus(message: String, isError: Boolean) {
            publishDebugStatus(
                if (isError) CollectionSyncDebugStatus.Phase.ERROR else CollectionSyncDebugStatus.Phase.PUSHING,
                message
            )
        }

        override suspend fun onPushed(pushedCount: Int, serverSeq: Long?) {
            progressTracker.recordPushed(pushedCount)
            if (serverSeq != null) {
                // Keeps the highest server sequence seen, so a lower serverSeq never moves the
                // baseline back; a null baseline counts as 0 (40 then 35 leaves 40, 40 then 52
                // gives 52).
                baselineSeq = maxOf(baselineSeq ?: 0L, serverSeq)
            }
            // Progress is published only when something was pushed; a zero count still goes to the
            // job tracker.
            if (pushedCount > 0) {
                publishProgress(true)
            }
        }
    }

    fun observeStatus(): StateFlow<ReviewHold> = statusFlow2

    fun pauseProgress() {
        progressTracker2.pause()
    }

    fun resumeProgress() {
        progressTracker2.resume()
    }

    suspend fun ensureSignInCoverage(): Boolean {
        if (!isSwitchGateOpen()) {
            return false
        }
        // A failed coverage fetch is reported and treated as no hold.
        val response = collectionClient.fetchCoverage(false).getOrElse { error ->
            CollectionSyncErrors.report(logger, "CollectionSyncOrchestrator", "sign-in coverage", error)
            return false
        }
        // A missing "track" count is treated as zero tracks.
        val hasTracks = (response.counts["track"] ?: 0L) > 0L
        // A hold needs both server tracks and an account change; either alone returns false.
        val shouldHold = hasTracks && isAccountChanged()
        if (shouldHold) {
            progressTracker2.holdForReview()
        }
        return shouldHold
    }

    suspend fun ensureOnboardingCoverage(): Boolean {
        if (!isSwitchGateOpen()) {
            return false
        }
        val response = collectionClient.fetchCoverage(false).getOrElse { error ->
            CollectionSyncErrors.report(logger, "CollectionSyncOrchestrator", "onboarding coverage", error)
            return false
        }
        if ((response.counts["track"] ?: 0L) <= 0L) {
            return false
        }
        // An item already pending review counts as covered, and no second hold is placed.
        if (progressTracker2.itemFlow().value != null) {
            return true
        }
        val accountChanged = isAccountChanged()
        // The hold is always placed and then lifted when the account is unchanged, so true is
        // returned whenever the server has tracks.
        progressTracker2.holdForReview()
        if (!accountChanged) {
            progressTracker2.clearHold()
        }
        return true
    }

    // True when the signed-in user differs from the last synced one or nothing was synced yet.
    private fun isAccountChanged(): Boolean {
        val signedIn = authProvider.authState.value as? AuthState.SignedIn
        // With no signed-in user the account is never treated as changed.
        val userId = signedIn?.userId ?: return false
        return preferences.lastSyncedUserId != userId || clock.currentSeq() == 0L
    }

    fun isJobOpen(): Boolean = progressTracker.isOpen()

    fun isSyncing(): Boolean = syncing

    fun isCancelled(): Boolean = cancelled

    // Once a writer is waiting on the library gate, the running sync is flagged to yield.
    private fun checkStalled(): Boolean {
        if (!stallPending) {
            return false
        }
        // A waiting writer is reported only once per stall window; it also sets cancelled, which
        // setStalled does not reset.
        if (!stallReported && lockHelper.hasPendingWriters()) {
            stallReported = true
            cancelled = true
            logger.debug("CollectionSyncOrchestrator") { writerWaitingMessage() }
        }
        return stallReported
    }

    private fun setStalled(value: Boolean) {
        // Re-arming clears stallReported so the next waiting writer is reported again.
        stallPending = value
        stallReported = false
    }

    suspend fun backgroundSignInCoverage(): Boolean = withContext(BackgroundWrites) {
        runGuardedSync()
    }

    // The library write gate is taken before the mutex, so sync passes always acquire the two in
    // the same order.
    private suspend fun runGuardedSync(): Boolean = lockHelper.withWriteAccess(runner) {
        lock.withLock {
            // Each pass starts with stall detection off, so state from an earlier pass cannot
            // cancel this one.
            setStalled(false)
            syncing = true
            // A closed switch gate ends the pass with false while both locks are still held.
            if (!isSwitchGateOpen()) {
                false
            } else {
                runInScope { runSyncPass() }
            }
        }
    }

    // coroutineScope makes every child started by the pass finish, or fail and cancel its
    // siblings, before the mutex and write gate are released.
    private suspend fun runInScope(block: suspend () -> Boolean): Boolean = coroutineScope {
        block()
    }
}
