package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.CollectionSnapshotResponse
import com.velnoro.domain.sync.collection.CollectionSyncDebugStatus.Phase
import com.velnoro.p3.platform.sync.collection.CollectionSyncErrors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import com.velnoro.p3.api.sync.CollectionCoverageResponse
import com.velnoro.p3.platform.sync.collection.logFailure
import kotlin.time.Clock
import com.velnoro.p3.api.sync.CollectionDigestValue
import com.velnoro.p3.data.room.BackgroundWrites
import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.p3.data.room.daos.SyncDeadLetterDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.data.sync.CollectionBackupSync
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.data.sync.CollectionSyncRebaselineGate
import com.velnoro.data.sync.SyncSizeEstimator
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.artwork.ArtworkBackup
import com.velnoro.p3.domain.artwork.MirrorBackfill
import com.velnoro.app.domain.sync.LibraryWriteGate
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.auth.AuthState
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.platform.auth.EntitlementManager
import com.velnoro.p3.platform.sync.collection.CollectionSyncClient
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import javax.inject.Inject
import com.velnoro.p3.api.sync.EntityRecord
import com.velnoro.p3.logging.Logger
import kotlin.coroutines.cancellation.CancellationException
import com.velnoro.p3.api.sync.CollectionStatusResponse

internal const val SYNC_TAG: String = "CollectionSyncOrchestrator"

/**
 * Coroutine wrapper that drives the collection sync loop. It exposes a pull
 * session (coverage, cursor and retry state) to the runner and hosts the
 * repair and bootstrap steps of the loop.
 */
// Orchestrates collection sync: decides whether the collection is caught up and idle, and
// applies entity records while holding the write lock.
/**
 * Orchestrator for collection sync operations.
 */
class CollectionSyncOrchestrator(
    private val client: CollectionSyncClient,
    internal val outboxDao: OutboxDao,
    private val recorder: CollectionMutationRecorder,
    internal val backupSync: CollectionBackupSync,
    private val sizeEstimator: SyncSizeEstimator,
    private val planner: CollectionSyncPlanner,
    private val syncer: CollectionSyncer,
    internal val cursor: CollectionSyncCursor,
    internal val health: CollectionSyncHealthMonitor,
    private val prefs: PreferencesRepository,
    private val authState: AuthStateService,
    private val entitlement: EntitlementManager,
    private val syncLabel: SyncLabel,
    internal val logger: Logger2,
    internal val pushDebugger: CollectionSyncDebugger,
    private val dispatcher: CoroutineDispatcher,
    private val inboundRepairPlanner: CollectionInboundRepairPlanner,
    private val savedFilterReconciler: SavedFilterReconciler,
    private val visibilityBackfill: CollectionVisibilityBackfill,
    private val config: CollectionSyncOrchestratorConfig,
    private val syncMetaDao: SyncMetaDao,
    private val collectionState: CollectionState,
    private val rebaselineGate: CollectionSyncRebaselineGate,
    private val deadLetterDao: SyncDeadLetterDao,
    private val reachability: ReachabilityProbe,
    private val accountSwitchGate: CollectionSyncAccountSwitchGate,
    internal val libraryWriteGate: LibraryWriteGate,
    internal val collectionDigestSync: CollectionDigestSync,
    private val artworkBackup: ArtworkBackup?,
    private val mirrorBackfill: MirrorBackfill?,
    internal val inboundApplyEngine: CollectionInboundApplyEngine,
) {

    /**
     * State lives in Ref holders so the caller sees page count, cursor and progress after the loop
     * returns or throws.
     */
    private inner class CatchUpPullLoop(
        val pageCounter: Ref.IntRef,
        val firstPageLabel: Int,
        val laterPageLabel: Int,
        val catchUp: Boolean,
        val afterType: Ref.ObjectRef<String>,
        val afterKey: Ref.ObjectRef<String>,
        val progressed: Ref.BooleanRef,
        val highestSeq: Ref.ObjectRef<Long?>,
        val fetchedCount: Ref.LongRef,
        val sinceSeq: Long?,
        val maxSeq: Ref.LongRef,
        val sinceMs: Long,
    ) {
        suspend fun runSuspend(scope: CoroutineScope): PullOutcome {
            var nextSnapshot: Deferred<Result<Result<CollectionSnapshotResponse>>>? = null
            val outcome =
                try {
                    while (true) {
                        pageCounter.element += 1
                        // Only the first page uses firstPageLabel; every prefetched page uses
                        // laterPageLabel.
                        val pageSize = if (pageCounter.element == 1) firstPageLabel else laterPageLabel
                        val pageLabel =
                            if (catchUp) {
                                "Catching up \u00b7 page " + pageCounter.element
                            } else if (pageCounter.element == 1) {
                                "Restoring sources"
                            } else {
                                "Restoring collection"
                            }
                        publishDebugStatus(Phase.PULLING, detail = pageLabel)
                        // A prefetched page is used when one is pending; otherwise the page is
                        // fetched now from the current cursor. getOrThrow rethrows an exception
                        // thrown by the fetch itself, while a failure Result from the fetch
                        // reaches getOrElse below.
                        val pageResult = nextSnapshot?.await()?.getOrThrow()
                            ?: fetchSnapshotPage(sinceMs, afterType.element, afterKey.element, pageSize)
                        // Cleared once consumed, so a page without hasMore cannot reuse it and the
                        // cancel on exit cannot touch a finished fetch.
                        nextSnapshot = null
                        val snapshot =
                            pageResult.getOrElse {
                                CollectionSyncErrors.logFailure(logger, TAG, "snapshot", it)
                                cachedServerSeq = null
                                refreshStatus(markSyncing = catchUp, preferCached = false)
                                return PullOutcome(
                                    pulledAny = progressed.element,
                                    reachedHead = false,
                                )
                            }
                        // A catch-up page holding records at or below the requested position means the server ignored it.
                        if (catchUp && snapshot.entities.any { it.serverSeq <= sinceMs }) {
                            logger.info(TAG) { "Collection sync server ignores snapshot since; catching up by pull" }
                            return PullOutcome(
                                pulledAny = progressed.element,
                                reachedHead = false,
                                orderedCatchUpUnsupported = true,
                            )
                        }
                        // highestSeq is taken once, from the first page, and stays fixed for the
                        // rest of the run.
                        if (highestSeq.element == null) {
                            highestSeq.element = snapshot.highestServerSeq
                            cachedServerSeq = max(cachedServerSeq ?: 0L, snapshot.highestServerSeq)
                        }
                        if (snapshot.entities.isEmpty() && !snapshot.hasMore) break

                        val pageForeignCount = countForeignRecords(snapshot.entities)
                        progressTracker.recordStagedRows(pageForeignCount)
                        fetchedCount.element += pageForeignCount

                        val knownTotal =
                            if (sinceSeq != null) {
                                fetchPendingCount(highestSeq.element)
                            } else {
                                null
                            }
                        if (sinceSeq != null && knownTotal != null) {
                            // For example, sinceSeq 1000, fetched 300 and a pending count of 50
                            // give 750; the clamp keeps over-fetching from turning the first term
                            // negative.
                            val remainingBacklog = (sinceSeq - fetchedCount.element).coerceAtLeast(0L) + knownTotal
                            progressTracker.setRemaining(remainingBacklog)
                        }
                        publishDebugStatus(
                            Phase.PULLING,
                            detail = RestoreProgressLabels.describeRestoreProgress(
                                snapshot.entities.map { it.entityType },
                                snapshot.entities.size,
                            ),
                            firstCursor = highestSeq.element,
                        )
                        // Prefetch the next page while this one is being applied.
                        if (snapshot.hasMore) {
                            // Cursor values are captured before the async fetch so the prefetch
                            // uses this page's position.
                            val precomputedAfterType = snapshot.afterType
                            val precomputedAfterKey = snapshot.afterKey
                            nextSnapshot =
                                scope.async {
                                    runCatching {
                                        fetchSnapshotPage(
                                            sinceMs,
                                            precomputedAfterType,
                                            precomputedAfterKey,
                                            laterPageLabel,
                                        )
                                    }
                                }
                        }
                        if (inboundApplyEngine.applyRecords(snapshot.entities)) {
                            progressed.element = true
                        }
                        maxSeq.element = max(maxSeq.element, snapshot.entities.maxOfOrNull { it.serverSeq } ?: 0L)
                        afterType.element = snapshot.afterType
                        afterKey.element = snapshot.afterKey
                        if (!snapshot.hasMore) break
                    }
                    nextSnapshot?.cancel()
                    nextSnapshot = null
                    // A maxSeq of zero means no record with a seq was applied, so the cursor is
                    // left as it was.
                    if (maxSeq.element > 0L) {
                        // The cursor never passes the highest seq reported on the first page; for
                        // example, highest 500 and applied max 520 give 500.
                        val confirmedCursorMs = min(highestSeq.element ?: maxSeq.element, maxSeq.element)
                        // Only a full restore clears the stored cursor before writing the
                        // confirmed one; catch-up keeps it.
                        if (!catchUp) cursor.setWatermark(0L)
                        cursor.advanceWatermark(confirmedCursorMs)
                    }
                    refreshStatus(markSyncing = catchUp, preferCached = true)
                    PullOutcome(pulledAny = progressed.element, reachedHead = true)
                } catch (t: Throwable) {
                    // Cancels any in-flight prefetch so it does not outlive a failed run.
                    nextSnapshot?.cancel()
                    throw t
                }
            return outcome
        }
    }

    private fun pullSession(pullSyncKey: String): CollectionSyncStore = object : CollectionSyncStore {
        // A failed fetch is logged and reported as null rather than thrown.
        override suspend fun getCoverage(): CollectionCoverageResponse? =
            client.fetchCoverage()
                .onFailure {
                    logger.logFailure(TAG, "coverage", it)
                }
                .getOrNull()

        // Counts are cached only when coverage arrives, so a failed or empty fetch is retried on
        // the next call instead of being stored as null.
        override suspend fun getServerSeqs(): Map<String, Long>? {
            lastRemoteVersions?.let { return it }
            val counts = getCoverage()?.counts ?: return null
            lastRemoteVersions = counts
            return counts
        }

        override suspend fun getLatestSeq(): Long? = resolveHighestServerSeq()

        override fun getCursorMs(): Long = cursor.getWatermark()

        override suspend fun needsHeal(): Boolean = syncOptions.coolingKeys().isNotEmpty()

        override suspend fun isCoverageComplete(): Boolean = pendingBacklog == 0

        override suspend fun resetCoverage() {
            reconcileSyncKeys()
        }

        // Applies pending local changes; the result tells whether the upsert pass changed anything.
        override suspend fun hasMore(): Boolean {
            // With nothing pending, return before retrying any inbox row.
            if (inboundApplyEngine.actionableCount() == 0) return false
            return inboundApplyEngine.retryAndReport()
        }

        override suspend fun markApplied(syncKey: String, value: Long?) {
            // A null value falls back to the last known server seq.
            val seq = value ?: cachedServerSeq
            publishDebugStatus(CollectionSyncDebugStatus.Phase.RECONCILING, syncKey, lastCursor = seq)
        }

        override suspend fun <T> runWithLock(syncKey: String, block: suspend () -> T): T =
            this@CollectionSyncOrchestrator.runWithLock(syncKey, block)

        override fun setCursorMs(value: Long) {
            cursor.setWatermark(value)
        }

        override fun setRetryCount(value: Int) {
            repairAttempts = value
        }
    }

    /**
     * A function reference, so the flag is read on each call rather than once.
     */
    private fun platformSyncYieldCheck(): () -> Boolean = ::yieldingToPlatformSync

    private val lock: Mutex = Mutex()
    private val syncOptions: CollectionHealTracker =
        CollectionHealTracker(config.healCooldownInitialMs, config.healCooldownMaxMs, config.healFutileThreshold, logger)
    private val mergeEngine: CollectionCoverageHealer =
        CollectionCoverageHealer(savedFilterReconciler, sizeEstimator, backupSync, inboundRepairPlanner, inboundApplyEngine)
    private val collectionFetcher: CollectionOutboxPusher = CollectionOutboxPusher(
        client,
        outboxDao,
        syncLabel,
        logger,
        config.outboxBatchSize,
        syncMetaDao,
        deadLetterDao
    )
    private var baselineTaken: Boolean = false

    /** Rounds in a row that made no progress; reset by any progressing or forced round. */
    private var lagCount: Int = 0

    // Snapshot of the last coverage response.
    internal var cachedServerSeq: Long? = null
    private var lastRemoteVersions: Map<String, Long>? = null
    private var baselineSeq: Long? = null
    private var nestedSeqs: Map<String, Map<String, Long>>? = null
    private var digestsByKey: Map<String, CollectionDigestValue>? = null
    private var repairAttempts: Int = 0
    internal val progressTracker = CollectionSyncJobTracker()
    private var allCountsZero: Boolean = false
    private var stallCount: Int = 0
    private var lastPending: Int = Int.MAX_VALUE
    // Volatile because isSyncing and isCancelled read these flags without holding the mutex.
    @Volatile private var syncing: Boolean = false
    @Volatile internal var cancelled: Boolean = false
    private var stallPending: Boolean = false
    private var stallReported: Boolean = false
    private val runner: CollectionSyncRunner = CollectionSyncRunner(this)
    private val callback: CollectionOutboxPusher.PushListener = object : CollectionOutboxPusher.PushListener {
        override suspend fun reportStatus(message: String, failed: Boolean) {
            publishDebugStatus(
                if (failed) CollectionSyncDebugStatus.Phase.ERROR else CollectionSyncDebugStatus.Phase.PUSHING,
                message
            )
        }

        override suspend fun reportProgress(totalChanges: Int, highestServerSeq: Long?) {
            val pushedCount = totalChanges
            val serverSeq = highestServerSeq
            progressTracker.recordRowsDone(pushedCount)
            if (serverSeq != null) {
                // Keeps the highest server sequence seen, so a lower serverSeq never moves the
                // baseline back; a null baseline counts as 0 (40 then 35 leaves 40, 40 then 52
                // gives 52).
                baselineSeq = maxOf(baselineSeq ?: 0L, serverSeq)
            }
            // Progress is published only when something was pushed; a zero count still goes to the
            // job tracker.
            if (pushedCount > 0) {
                publishProgress(preserveRemaining = true, preservePhase = false)
            }
        }
    }

    fun isJobOpen(): Boolean = progressTracker.isOpen

    /** Sync is not allowed now (signed out, unpaid or turned off): the status shows idle. */
    fun pauseSync() {
        pushDebugger.showIdle(pendingBacklog, "paused")
    }

    /** One guarded cycle (library gate, then the sync mutex); true when it pulled anything. */
    suspend fun runSync(): Boolean = runGuardedSync()

    /** A failed or skipped cycle forgets the cached server head, so the next one asks again. */
    fun onBackoff() {
        cachedServerSeq = null
    }

    /** True once after a cycle yielded to a waiting platform sync. */
    fun needsFollowUpSync(): Boolean = yieldRequested.also { yieldRequested = false }

    fun isDrainScheduled(): Boolean = settlePending

    /** Outbox rows counted at the last status publish. */
    fun hasPendingOutbox(): Boolean = pendingBacklog > 0

    fun isSyncing(): Boolean = syncing

    fun isCancelled(): Boolean = cancelled

    // Once a writer is waiting on the library gate, the running sync is flagged to yield.
    private fun checkStalled(): Boolean {
        if (!stallPending) {
            return false
        }
        // A waiting writer is reported only once per stall window; it also sets cancelled, which
        // setStalled does not reset.
        if (!stallReported && libraryWriteGate.isPlatformSyncWaiting()) {
            stallReported = true
            cancelled = true
            logger.debug("CollectionSyncOrchestrator") { yieldMessage() }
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
    private suspend fun runGuardedSync(): Boolean = libraryWriteGate.runOperation(runner) {
        lock.withLock {
            // Each pass starts with stall detection off, so state from an earlier pass cannot
            // cancel this one.
            setStalled(false)
            syncing = true
            try {
                // A closed switch gate ends the pass with false while both locks are still held.
                if (!isSwitchGateOpen()) {
                    false
                } else {
                    runInScope { syncCycle().pulledAny }
                }
            } finally {
                syncing = false
            }
        }
    }

    // coroutineScope makes every child started by the pass finish, or fail and cancel its
    // siblings, before the mutex and write gate are released.
    private suspend fun runInScope(block: suspend () -> Boolean): Boolean = coroutineScope {
        block()
    }
    private var settled = false

    /**
     * Local checks run first so the network status call in the last step is only made once every
     * local condition passes.
     */
    internal suspend fun isSynced(): Boolean {
        if (!isSwitchGateOpen()) return false
        if (client.observeSyncing().value) return false
        val userId = (authState.state.value as? AuthState.SignedIn)?.userId
            ?: return false
        // The signed-in user must match the user collection sync is recorded for; any other
        // account is never reported as synced.
        if (userId != prefs.collectionSyncUserId()) return false
        val gate = rebaselineGate
        // Without a rebaseline gate this check is skipped; with one, only State.Done lets sync
        // count as complete.
        if (gate != null) {
            val st = gate.currentState()
            if (st != CollectionSyncRebaselineGate.State.Done) return false
        }
        if (prefs.isCollectionSyncBlocked()) return false
        val progress = collectionState.session.value
        if (progress != null) return false
        if (prefs.isCollectionSyncPaused()) return false
        if (!backupSync.isUpToDate()) return false
        if (!runPostSyncHook()) return false
        val watermark = cursor.getWatermark()
        // A zero watermark is treated as never synced and answers false without asking the server.
        if (watermark == 0L) return false
        // A failed status fetch yields null here and counts as not synced rather than throwing.
        val status = client.fetchStatus(watermark, syncLabel.label).getOrNull()
            ?: return false
        // A reported pendingCount decides alone; only when it is null does the watermark have to
        // reach highestServerSeq, so watermark 120 against highestServerSeq 118 counts as synced.
        return status.pendingCount?.let { it == 0L } ?: (watermark >= status.highestServerSeq)
    }

    private suspend fun isSwitchGateOpen(): Boolean {
        if (!prefs.isCollectionSyncEnabled()) return false
        if (authState.state.value !is AuthState.SignedIn) return false
        if (!entitlement.isPaidOrForced(config.paidOverride)) return false
        // A missing account-switch gate counts as no switch pending.
        return !(accountSwitchGate?.isSwitchPending() ?: false)
    }

    suspend fun pushEntityRecords(records: List<com.velnoro.p3.api.sync.EntityRecord>): Boolean = libraryWriteGate.runOperation {
        writeMutex.withLock {
            // Records are not applied while an account switch is pending.
            if (accountSwitchGate?.isSwitchPending() == true) return@withLock false
            inboundApplyEngine.applyRecords(records)
        }
    }

    private var settlePending = false


    /** Drains pending uploads, runs one sync cycle and, when it pulled, merges the pulled changes —
     *  all under the library-write lock and the sync mutex. Returns whether anything changed. */
    suspend fun settle(): Boolean = libraryWriteGate.runOperation {
        lock.withLock {
            // Cleared before the drain, so it ends up false even when the drain fails and the run
            // returns early.
            settlePending = false
            // The rows the collection_dirty triggers marked are captured into the outbox first.
            RemoteSyncStepTwo(this).startSuspend()
            // A failed drain returns before any attempt is recorded or progress starts, so backoff
            // is left untouched.
            if (pushOutbox().failed) return@withLock false
            progressTracker.start()
            publishHealth()
            val outcome = syncCycle()
            // Merges only run when this cycle actually pulled.
            val merged = outcome.pulledAny && timedPhase("settle merges (pull only)") { syncer.hasPendingChanges() }
            // Covers are backed up once the collection is caught up with the server; the mirrors
            // the backup set are captured, pushed and pulled back in the same settle.
            if (outcome.reachedHead && backUpArtwork()) {
                RemoteSyncStepTwo(this).startSuspend()
                if (!pushOutbox().failed) syncCycle()
            }
            publishHealth()
            outcome.pulledAny || merged
        }
    }

    internal suspend fun fetchSnapshot(idToken: String): CollectionOutboxPusher.Result =
        collectionFetcher.pushPending(idToken, callback)

    /** A catch-up is due once the remaining gap reaches the threshold: a share of the known server
     *  head capped at the configured maximum (the maximum itself when the head is unknown), never
     *  below the configured minimum. */
    private fun isDue(): Boolean {
        // No outstanding gap ⇒ never a catch-up run, regardless of the floor.
        val remainingGap = progressTracker.getRemainingEstimate() ?: return false
        // Copied to a local because a mutable property cannot be smart-cast to non-null.
        val head = baselineSeq
        val clampedGap =
            (if (head != null) {
                ((head * config.orderedCatchUpShareOfLive).toLong()).coerceAtMost(config.orderedCatchUpMaxRows)
            } else {
                config.orderedCatchUpMaxRows
            }).coerceAtLeast(config.orderedCatchUpMinRows)
        return remainingGap >= clampedGap
    }

    /** One sync cycle; the attempt is recorded up front and any failure other than cancellation
     *  is recorded before it is rethrown. */
    private suspend fun syncCycle(): PullOutcome {
        // Recorded before the cycle runs, so a cancelled or failing cycle still counts as an
        // attempt.
        health.recordAttempt()
        return try {
            runSyncCycle()
        } catch (e: Throwable) {
            // Cancellation is not counted as a failure, so cancelling a cycle never grows the
            // backoff.
            if (e !is CancellationException) {
                health.recordFailure()
            }
            throw e
        }
    }

    private var restoreAlreadyPerformedThisSession = false

    /**
     * Runs one cycle: an optional restore, initial push or catch-up, then paged pulls from the
     * cursor watermark. Every path that finishes its pull applies the pending inbox before
     * returning.
     */
    internal suspend fun runSyncCycle(): PullOutcome {
        prepareCycle()
        var hadChanges = false
        var since = cursor.getWatermark()

        // A first sync on a signed-in device may restore from the collection before pulling.
        // Restore is tried only on a zero watermark, with a signed-in user, while no restore has
        // been recorded for this session, and when the local library is empty and the server not.
        val restored = if (
            isSignedIn() &&
            since == 0L &&
            !restoreAlreadyPerformedThisSession &&
            !hasLocalData() && hasRemoteData()
        ) {
            runRestore()
        } else {
            null
        }

        if (restored != null) {
            health.clearFailures()
            hadChanges = restored
            // Restore and push can advance the cursor, so the watermark is read again rather than
            // reusing the old value.
            since = cursor.getWatermark()
            pushOutbox()
        } else if (since == 0L && !restoreAlreadyPerformedThisSession) {
            // Local data exists but the server has none yet: it is uploaded first.
            val uploadLocalData = hasLocalData() && !hasRemoteData()
            if (uploadLocalData && !progressTracker.hasTarget()) {
                // With no target set, the base is baselineSeq and then 0. For example, 120 local
                // rows with a base of 30 give a target of 150.
                val base = baselineSeq ?: 0L
                progressTracker.setTarget(sizeEstimator.countRowsByTable().values.sum() + base)
            }
            val outcome = runInitialPush(uploadLocalData)
            hadChanges = outcome.pulledAny
            since = cursor.getWatermark()
            pushOutbox()
            // Without reaching the head the cycle ends here and the paged pull below is skipped.
            if (!outcome.reachedHead) {
                inboundApplyEngine.retryAndReport()
                publishDebugStatus(CollectionSyncDebugStatus.Phase.APPLYING_REMOTE, "apply pending inbox")
                return outcome
            }
        } else if (since > 0L && isDue()) {
            val outcome = runCatchUp(since)
            hadChanges = outcome.pulledAny
            // When the ordered catch-up was not possible, the pull below starts from the
            // pre-catch-up watermark.
            if (!outcome.orderedCatchUpUnsupported) {
                since = cursor.getWatermark()
                pushOutbox()
                if (!outcome.reachedHead) {
                    inboundApplyEngine.retryAndReport()
                    publishDebugStatus(CollectionSyncDebugStatus.Phase.APPLYING_REMOTE, "apply pending inbox")
                    return outcome
                }
            }
        }

        var page = 0
        val serverHead = resolveHighestServerSeq()
        setStalled(true)
        while (true) {
            page++
            publishDebugStatus(
                CollectionSyncDebugStatus.Phase.PULLING,
                "page $page \u00b7 requesting since=$since",
                since,
                serverHead,
            )
            // The page size is clamped so that a zero or negative budget still asks for one
            // record, and no request exceeds 2000.
            val result = client.pull(since, config.pullPageSize.coerceIn(1, 2000))
            val response = result.getOrElse { error ->
                CollectionSyncErrors.logFailure(logger, "CollectionSyncOrchestrator", "pull", error)
                health.recordPullFailure()
                publishDebugStatus(
                    CollectionSyncDebugStatus.Phase.ERROR,
                    "page $page \u00b7 ${CollectionSyncErrors.describeFailure(error)}",
                    since,
                    serverHead,
                )
                // A failed pull returns without applying the inbox or clearing health failures.
                // Pages staged before the failure stay staged.
                return PullOutcome(pulledAny = hadChanges, reachedHead = false)
            }
            if (response.entities.isEmpty() && !response.hasMore) {
                publishDebugStatus(
                    CollectionSyncDebugStatus.Phase.PULLING,
                    "page $page \u00b7 at head (empty)",
                    since,
                    serverHead,
                )
                break
            }
            val previousSince = since
            // The cursor did not move and nothing came back.
            if (response.nextSince <= previousSince && response.entities.isEmpty()) {
                break
            }
            val applied = inboundApplyEngine.applyRecordsAt(response.entities, response.nextSince)
            progressTracker.recordStagedRows(response.entities.size)
            if (response.hasMore) {
                // Local changes are pushed between pages only when more pages follow.
                pushOutbox(duringPull = true)
            }
            since = response.nextSince
            hadChanges = hadChanges || applied
            // The page was staged, but a cursor that does not advance cannot be pulled from again.
            if (response.nextSince <= previousSince) {
                break
            }
            publishDebugStatus(
                CollectionSyncDebugStatus.Phase.PULLING,
                "page $page \u00b7 $previousSince\u2192${response.nextSince} \u00b7 " +
                    "${response.entities.size} records \u00b7 hasMore=${response.hasMore}",
                firstCursor = serverHead,
            )
            if (!response.hasMore) {
                break
            }
            if (checkStalled()) {
                // This early stop skips the apply step and leaves the progress target unreset.
                return PullOutcome(pulledAny = hadChanges, reachedHead = false)
            }
        }

        progressTracker.setTarget(0L)
        inboundApplyEngine.retryAndReport()
        health.clearFailures()
        health.recordPullCompleted()
        publishDebugStatus(CollectionSyncDebugStatus.Phase.APPLYING_REMOTE, "apply pending inbox")
        // Only a pull that reaches the head returns reachedHead = true.
        return PullOutcome(pulledAny = hadChanges, reachedHead = true)
    }

    private suspend fun prepareCycle() {
        onAuthUserChanged()
    }

    private suspend fun hasLocalData(): Boolean = sizeEstimator.countRowsByTable().values.any { it > 0L }

    internal suspend fun isCollectionEmpty(): Boolean = !hasLocalData()

    private suspend fun hasRemoteData(): Boolean = (resolveHighestServerSeq() ?: 0L) > 0L

    private fun isSignedIn(): Boolean = authState.state.value is AuthState.SignedIn

    private fun newPullLoop(catchUp: Boolean, sinceMs: Long, sinceSeq: Long?): CatchUpPullLoop =
        CatchUpPullLoop(
            pageCounter = Ref.IntRef(),
            firstPageLabel = config.snapshotSkeletonPageSize,
            laterPageLabel = config.pullPageSize,
            catchUp = catchUp,
            afterType = Ref.ObjectRef(),
            afterKey = Ref.ObjectRef(),
            progressed = Ref.BooleanRef(),
            highestSeq = Ref.ObjectRef(),
            fetchedCount = Ref.LongRef(),
            sinceSeq = sinceSeq,
            maxSeq = Ref.LongRef(),
            sinceMs = sinceMs,
        )

    /** Restores the whole collection from snapshot pages; null when the restore did not finish. */
    private suspend fun runRestore(): Boolean? = coroutineScope {
        collectionState.beginImport()
        val outcome = newPullLoop(catchUp = false, sinceMs = 0L, sinceSeq = null).runSuspend(this)
        collectionState.endSnapshotLoop(outcome.reachedHead)
        restoreAlreadyPerformedThisSession = true
        if (outcome.reachedHead) outcome.pulledAny else null
    }

    /** Catches up from [since] through snapshot pages of the records changed after it. */
    private suspend fun runCatchUp(since: Long): PullOutcome = coroutineScope {
        newPullLoop(catchUp = true, sinceMs = since, sinceSeq = progressTracker.getRemainingEstimate()).runSuspend(this)
    }

    /** Captures the local collection and uploads it; reaches the head when the upload did not fail. */
    private suspend fun runInitialPush(uploadLocalData: Boolean): PullOutcome {
        if (uploadLocalData) {
            CollectionBackupSync.recapturableTypes.forEach { backupSync.recaptureType(it) }
        }
        val result = pushOutbox()
        return PullOutcome(pulledAny = result.pushedAny, reachedHead = !result.failed)
    }

    /** Pushes the outbox; [duringPull] marks a push between pull pages. */
    internal suspend fun pushOutbox(duringPull: Boolean = false): CollectionOutboxPusher.Result {
        if (duringPull) logger.debug(TAG) { "Collection sync pushing local changes between pull pages" }
        return fetchSnapshot(syncLabel.label)
    }

    internal suspend fun <T> runWithLock(label: String, block: suspend () -> T): T =
        syncMutex.withLock { timedPhase(label, block) }

    internal val writeMutex: Mutex get() = syncMutex

    /** Starts the next push from the configured batch size again. */
    internal fun resetPushBatch() {
        collectionFetcher.resetBatchSize()
    }

    /** True while a platform sync waits for the library gate; read on each call. */
    internal fun yieldingToPlatformSync(): Boolean = libraryWriteGate.isPlatformSyncWaiting()

    private var lastCursors: Map<String, Long>? = null
    private var lastCursorsByCollection: Map<String, Map<String, Long>>? = null

    /**
     * Returns the number of records in [list] written by other devices (a writerDeviceId
     * that is not the local device's).
     */
    private fun countForeignRecords(list: List<EntityRecord>): Int {
        val localDevice = syncLabel.label
        return list.count { elem -> elem.writerDeviceId != localDevice }
    }

    private suspend fun flushOutbox() {
        // Without a sync metadata DAO nothing is flushed: the outbox rows stay too, so they are
        // handled on a later flush when a DAO is present.
        val dao = syncMetaDao ?: return
        // Read once, so every entry in this flush is compared against the same device label.
        val clientId = syncLabel.label

        // Entity keys grouped by entity type
        val counts = inboundApplyEngine.countsByEntityType()

        for ((entityType, keys) in counts) {
            // Outbox rows for these keys, leaving out rows already marked deleted
            val pending = outboxDao.findAll(entityType, keys).filter { !it.deleted }
            // Skips the delete call when no pending rows are left for this type.
            if (pending.isEmpty()) continue
            for (entry in pending) {
                val meta = dao.find(entityType, entry.entityKey)
                // Only live sync metadata written by this device is removed
                if (meta != null && meta.writerDeviceId == clientId && !meta.deleted) {
                    dao.delete(entityType, entry.entityKey)
                }
            }
            // Every pending outbox row for the type is removed, even those whose metadata was kept
            // because another device wrote it or it was already deleted.
            outboxDao.deleteByIds(pending.map { it.id })
        }
    }

    /**
     * Records the preference source when no preference rows are counted yet, otherwise
     * reconciles the preference keys if requested, then notifies the post-sync hook.
     *
     * @param isPath Whether existing preference keys are reconciled; also passed on to the hook.
     */
    internal suspend fun refreshPreferenceSync(isPath: Boolean = false) {
        // Check if preference rows have been synced.
        val counts = sizeEstimator.countRowsByTable()
        // A table missing from the counts is treated as zero rows, so the source is recorded.
        val prefCount = counts["preference"] ?: 0L
        if (prefCount == 0L) {
            backupSync.syncSourceInstance("preference")
        } else if (isPath) {
            reconcileSyncKeys()
        }

        // Runs after either branch, or when neither runs.
        collectionDigestSync?.afterSync(isPath)
    }

    /**
     * Hands the current set of preference keys to the sync store and logs when it
     * reports a change.
     */
    private suspend fun reconcileSyncKeys() {
        val localKeys = inboundApplyEngine
            .keysForType("preference")
            .toSet()
        if (backupSync.recordRoamingPreferences(localKeys)) {
            logger.info(tag = "CollectionSyncOrchestrator") { roamingPreferencesMissingMessage() }
        }
    }

    /** Returns the post-sync hook's answer, or false when there is no hook. */
    private suspend fun runPostSyncHook(): Boolean = collectionDigestSync?.shouldRun() ?: false

    /** Guards [runRoundIfIdle] against re-entry while a round is in flight. */
    private var repairing: Boolean = false

    private var repairCounter = 0

    /** Set once [lagCount] reaches the configured threshold while heals are still pending. */
    @Volatile
    private var stalled: Boolean = false

    /** While set, gated captures of marked rows are skipped. */
    private var rebaselinePending: Boolean = false

    private suspend fun backUpArtwork(): Boolean {
        // Returns false when there is no backup or none is due; otherwise it returns whether the
        // step succeeded.
        val backup = artworkBackup ?: return false
        if (!backup.isBackupEnabled) return false
        return timedPhase("back up artwork") { BackupArtworkRunner(backup, this).startSuspend() }.changed
    }

    private suspend fun captureMarkedRows(honorRebaselineGate: Boolean = true) {
        val digestSync = collectionDigestSync ?: return
        // Passing false bypasses the rebaseline gate; the flag is passed through to the capture as
        // well.
        if (honorRebaselineGate && rebaselinePending) return
        runWithLock("capture marked rows") { digestSync.captureMarkedRows(honorRebaselineGate) }
    }

    private fun isDigestCatchUpReady(): Boolean = collectionDigestSync != null && digestsByKey != null

    internal suspend fun catchUpDigests(digestSync: CollectionDigestSync): Boolean? {
        val digests = digestsByKey ?: return null
        val serverSeq = cachedServerSeq ?: return null
        publishDebugStatus(CollectionSyncDebugStatus.Phase.PULLING, "catching up \u00b7 comparing digests")
        // Returns null, leaving the cursor and counter untouched, when digests, the server seq or
        // the catch-up result is missing.
        val result = digestSync.catchUp(digests) { block ->
            runWithLock("digest catch-up") { block() }
        } ?: return null
        repairCounter += result.appliedCount() + result.removedCount()
        // The cursor advances to the seq captured from the coverage snapshot, not to any value
        // seen during catch-up.
        cursor.advanceWatermark(serverSeq)
        return result.isConsistent()
    }

    private suspend fun rewindCursorIfAheadOfServer() {
        // Without a server seq the cursor is left as is.
        val serverSeq = resolveHighestServerSeq() ?: return
        val pullCursor = cursor.getWatermark()
        if (pullCursor > serverSeq) {
            logger.info(SYNC_TAG) { cursorResetMessage(pullCursor, serverSeq) }
            // The local cursor is past what the server reports; start over from zero.
            cursor.setWatermark(0L)
        }
    }

    private fun recordRoundProgress(madeProgress: Boolean, forced: Boolean = false) {
        if (!madeProgress && !forced) {
            // With a threshold of 3, the third round in a row without progress marks the round
            // stalled, but only while heals are still pending.
            lagCount++
            stalled = lagCount >= config.idleBackstopCycles && syncOptions.coolingKeys().isNotEmpty()
            return
        }
        // A forced round clears the lag even when it made no progress.
        lagCount = 0
        stalled = false
    }

    private suspend fun publishHealth() {
        health.evaluateHealth(
            hasPendingWork = syncOptions.coolingKeys().isNotEmpty(),
        )
    }

    private suspend fun fetchCoverage(): CollectionCoverageResponse? {
        val coverage = client.fetchCoverage(false).getOrElse { error ->
            CollectionSyncErrors.logFailure(logger, SYNC_TAG, "coverage", error)
            return null
        }
        applyCoverage(coverage)
        // Source counts are fetched only while progress is being tracked, or on a first pull
        // (cursor 0) against a server that already holds data; otherwise the summary coverage is
        // enough.
        val needsSourceCounts = collectionState.session.value != null ||
            (cursor.getWatermark() == 0L && coverage.highestServerSeq > 0L)
        if (!needsSourceCounts) return coverage
        val detailed = client.fetchCoverage(true).getOrElse { error ->
            CollectionSyncErrors.logFailure(logger, SYNC_TAG, "coverage source counts", error)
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
    internal var pendingBacklog: Int = 0
    private var forceRebaseline: Boolean = false

    private suspend fun resolveHighestServerSeq(): Long? {
        // The first fetched value is reused for later calls. A failed fetch stores nothing, so the
        // next call tries again.
        cachedServerSeq?.let { return it }
        val response = client.fetchStatus().getOrNull() ?: return null
        cachedServerSeq = response.highestServerSeq
        return cachedServerSeq
    }

    internal suspend fun refreshStatus(markSyncing: Boolean = false, preferCached: Boolean = false) {
        val localLastSeq = cursor.getWatermark()
        val response: CollectionStatusResponse =
            client.fetchStatus(
                sinceSeq = localLastSeq,
                clientId = syncLabel.label,
            ).getOrNull() ?: return
        val pendingCount: Long? = response.pendingCount
        // A server-supplied pending count overrides every local estimate below.
        if (pendingCount != null) {
            progressTracker.setRemaining(pendingCount)
            return
        }
        // With no pending count from the server, these flags leave the remaining value as it was.
        if (markSyncing || preferCached) return
        val isCaughtUp = allCountsZero || localLastSeq >= response.highestServerSeq
        if (isCaughtUp) {
            progressTracker.setRemaining(0L)
            return
        }
        // Watermark 0 means nothing has been applied yet, so the baseline sequence is used as the
        // remaining amount, even when it is null.
        if (localLastSeq == 0L) {
            progressTracker.setRemaining(baselineSeq)
            return
        }
        // Null marks the remaining amount as unknown.
        progressTracker.setRemaining(null)
    }

    private suspend fun fetchPendingCount(sinceSeq: Long?): Long? {
        // A null cursor returns null without a network call. A failed fetch also yields null.
        if (sinceSeq == null) return null
        val latest = client.fetchStatus(
            sinceSeq = sinceSeq,
            clientId = syncLabel.label,
        ).getOrNull()
        return latest?.pendingCount
    }

    private suspend fun publishProgress(preserveRemaining: Boolean, preservePhase: Boolean) {
        val outboxRows = outboxDao.count()
        val queuedRows = inboundApplyEngine.actionableCount()
        progressTracker.setBaseline(outboxRows, queuedRows)
        val shouldKeepRemaining =
            preservePhase || forceRebaseline || progressTracker.hasQueuedRows()
        progressTracker.update(preserveRemaining, shouldKeepRemaining)
        pushDebugger.refreshStatus(progressTracker.progress())
    }

    internal suspend fun publishDebugStatus(
        phase: CollectionSyncDebugStatus.Phase,
        detail: String? = null,
        lastCursor: Long? = cursor.getWatermark(),
        firstCursor: Long? = cachedServerSeq,
    ) {
        val outboxRows = outboxDao.count()
        // isCoverageComplete reads this value, so coverage counts as incomplete while outbox rows
        // existed at the last debug publish.
        pendingBacklog = outboxRows
        val queuedRows = inboundApplyEngine.actionableCount()
        progressTracker.setBaseline(outboxRows, queuedRows)
        val status = CollectionSyncDebugStatus(
            phase = phase,
            pending = outboxRows,
            startedAt = lastCursor,
            updatedAt = firstCursor,
            detail = detail,
        )
        pushDebugger.applyStatus(status, progressTracker.progress())
    }

    private fun onAuthUserChanged() {
        val state = authState.state.value
        // Signed-out states and a missing userId leave the stored id unchanged.
        if (state !is AuthState.SignedIn) return
        val userId = state.userId ?: return
        val storedUserId = prefs.syncedUserId()
        if (storedUserId == userId) return
        // A first sign-in with no stored id keeps the cursor. Only a switch between accounts
        // resets it, before the new id is stored.
        if (storedUserId != null) {
            // Another account signed in: restart the sync cursor from zero.
            logger.info("CollectionSyncOrchestrator") {
                "Auth userId changed; resetting sync cursor for new account"
            }
            cursor.setWatermark(0L)
        }
        prefs.setSyncedUserId(userId)
    }

    private val syncMutex = Mutex()

    private var lastKnownSeq: Long? = null

    private var seqByKey: Map<String, Long>? = null

    private var cycleCount = 0

    private var initialized = false

    // Volatile so a write to this flag made on one thread is visible to a read on another without
    // taking a lock.
    @Volatile
    internal var yieldRequested = false

    private var restartPull = false

    /**
     * Fetches a collection snapshot from [client].
     */
    private suspend fun fetchSnapshotResult(
        snapshotKey: Long,
        accountId: String,
        clientId: String,
        schemaVersion: Int,
    ): Result<CollectionSnapshotResponse> =
        client.fetchSnapshot(
            accountId = accountId,
            clientId = clientId,
            schemaVersion = schemaVersion,
            sinceSeq = snapshotKey,
        )

    /** One snapshot page after ([afterType], [afterKey]) for records newer than [sinceSeq]. */
    private suspend fun fetchSnapshotPage(
        sinceSeq: Long,
        afterType: String?,
        afterKey: String?,
        limit: Int,
    ): Result<CollectionSnapshotResponse> =
        client.fetchSnapshot(afterType = afterType, afterKey = afterKey, limit = limit, sinceSeq = sinceSeq)

    /**
     * Runs a phase and logs its duration when it took at least [SLOW_PHASE_THRESHOLD_MS].
     */
    internal suspend fun <T> timedPhase(label: String, block: suspend () -> T): T {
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
        // Returning first leaves collectionState untouched: a skipped phase is never reset.
        if (skipped) return
        // Only disabling resets. Enabling again keeps whatever state collectionState already
        // holds.
        if (!enabled) collectionState.reset()
    }

    // orderedCatchUpUnsupported defaults to false, so a pull reports it only when it sets the flag
    // itself.
    internal data class PullOutcome(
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
        "Collection sync cannot capture source track ${track.sourceTrackId} of ${track.sourceInstanceSyncKey}" +
            " (idAtSource=${track.idAtSource}, parentTrackId=${track.parentTrackId})" +
            ": it has no capture key (parent track or instance missing, or a blank id); integrity repair leaves it out"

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
