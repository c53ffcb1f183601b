/*
 * Runs collection sync as a single consumer loop that reads requests from a conflated channel and
 * runs one orchestrator cycle per request. A cycle runs only when the enabled preference, sign-in,
 * entitlement, the user-stop flag, the foreground rule and push backoff all allow it. start
 * collects auth, tier and foreground changes, and each change calls scheduleSync. scheduleSync
 * starts or cancels one job whose watchers (outbox count, queued platform sources, remote updates
 * and polling) all feed requestSync. A failed cycle sets doubling backoff; a successful one runs
 * capture post-processing, clears backoff and may queue drain or follow-up requests. The private
 * classes at the end package the same gating checks as callback-driven loops and flow collectors.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.p3.analytics.AppLifecycleTracker
import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.data.sync.SyncedSourcesStore
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.app.domain.capture.CapturePostSync
import com.velnoro.app.domain.capture.CaptureSubmitter
import com.velnoro.app.domain.capture.CaptureUnsubmittedPostReconciler
import com.velnoro.app.domain.capture.PermalinkHealer
import com.velnoro.app.domain.sync.SyncListener
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.auth.AuthState
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.platform.auth.EntitlementManager
import com.velnoro.p3.platform.sync.collection.describeFailure
import com.velnoro.p3.platform.sync.collection.logFailure
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.Clock
import kotlin.time.Duration
import com.velnoro.p3.api.auth.UserTier
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.debounce
import com.velnoro.p3.domain.sync.collection.CollectionSyncDriverConfig

/**
 * Cycles started from runSyncLoop never overlap, because only that one loop reads the channel and
 * start launches it at most once; pullToRefresh calls the orchestrator directly instead.
 */
class CollectionSyncDriver(
    private val orchestrator: CollectionSyncOrchestrator,
    private val authState: AuthStateService,
    private val entitlement: EntitlementManager,
    private val prefs: PreferencesRepository,
    private val outboxDao: OutboxDao,
    private val remoteChangeSignal: CollectionUpdateFeed,
    private val lifecycleTracker: AppLifecycleTracker,
    private val appScope: CoroutineScope,
    private val debugger: CollectionSyncDebugger,
    private val syncListener: SyncListener? = null,
    private val collectionSelector: CollectionSelector = CollectionSelector(),
    private val logger: Logger2,
    private val postReconciler: CaptureUnsubmittedPostReconciler? = null,
    private val captureSubmitter: CaptureSubmitter? = null,
    private val permalinkHealer: PermalinkHealer? = null,
    private val capturePostSync: CapturePostSync? = null,
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    // When set, sources it queues for collection sync request a sync as they arrive.
    private val remoteSource: SyncedSourcesStore? = null,
) {
    // CONFLATED keeps only the newest unread request, so a later trySend replaces an earlier one;
    // a queued explicit "manual" request can be overwritten by a later "poll" before the loop
    // reads it.
    private val requests = Channel<SyncRequest>(Channel.CONFLATED)
    // Set by the first start call, so later calls return without launching duplicate collectors.
    private var started = false
    // True between a remoteChangeSignal.onStart call and the matching onStop; updateForeground
    // uses it so each is called only on a transition.
    private var foregroundActive = false
    // Parent of all watchers launched by scheduleSync; cancelling it stops every one of them
    // together.
    private var syncJob: Job? = null
    // Delay applied on the next failure, doubled after each failure up to maxBackoffMs; for
    // example, with 1 s initial and 8 s max, successive failures wait 1, 2, 4, 8, 8 s.
    private var backoffDelay: Duration = collectionSelector.initialBackoffMs
    // Epoch millis from clock() until which backoff holds; 0 means none, since clock() is never
    // below it.
    private var backoffUntil = 0L
    // Holds the latest outbox row count, from observeCount or outboxDao.count(), and is what
    // status updates and showIdle report.
    private var attempts = 0
    // Counts consecutive changed cycles run for "drain" requests, to cap self-requeuing.
    private var drainCount = 0
    private var hintJob: Job? = null
    // Highest hint sequence already turned into a request; cancelSync sets it back to 0 so hints
    // are accepted again after a restart.
    private var lastHintSeq = 0L

    // The sync cycle currently running inside runCancellable, if any.
    @Volatile
    private var activeJob: Job? = null

    // While set, queued requests are skipped until the app is opened again.
    @Volatile
    private var stoppedByUser = false

    // Launches the request loop and three collectors that re-run scheduleSync whenever auth state,
    // tier or foreground changes.
    fun start() {
        if (started) return
        started = true
        appScope.launch { runSyncLoop() }
        appScope.launch {
            authState.state.collect {
                scheduleSync()
            }
        }
        // Re-evaluate on entitlement change too.
        appScope.launch {
            entitlement.tier.collect {
                scheduleSync()
            }
        }
        appScope.launch {
            // The foreground flow's first value is its current state, not the app being opened, so
            // only a later transition to foreground clears stoppedByUser.
            var firstEmission = true
            lifecycleTracker.foreground.collect { foreground ->
                if (foreground && !firstEmission) stoppedByUser = false
                firstEmission = false
                scheduleSync()
            }
        }
    }

    // If sync is not permitted, it pauses the orchestrator and then cancels the watchers. If sync
    // is permitted but not allowed in the background, it only cancels the watchers. Otherwise it
    // keeps a running job or launches a new one.
    private fun scheduleSync() {
        updateForeground()
        if (!canSyncWith()) {
            orchestrator.pauseSync()
        }
        if (canSyncWith() && isSyncAllowed()) {
            // Relaunching while the job is active would run every collector twice.
            if (syncJob?.isActive == true) return
            syncJob = appScope.launch {
                launch {
                    // Each count change is stored in attempts, and a non-zero count requests a
                    // non-forced sync that requestSync drops during backoff.
                    outboxDao.observeCount().collect { count ->
                        attempts = count
                        if (count > 0) requestSync("outbox")
                    }
                }
                // Sources that platform syncs queued for collection sync request a sync.
                remoteSource?.let { source ->
                    launch {
                        // PlatformIdsCollector ignores empty sets and requests only while sync is
                        // permitted and allowed.
                        source.awaitingRemovals.collect(PlatformIdsCollector(::canSync, ::isSyncAllowed, ::requestSync))
                    }
                }
                // Apply remote records pushed by the change signal; hints schedule a pull.
                launch {
                    // Record batches are applied right away, while hints go through scheduleHint's
                    // delay and dedupe.
                    remoteChangeSignal.observeUpdates().collect { update ->
                        when (update) {
                            is CollectionUpdate.Records -> applyRemoteBatch(update)
                            is CollectionUpdate.Hint -> scheduleHint(update.highestServerSeq)
                        }
                    }
                }
                launch {
                    // isActive belongs to this launched child, so cancelling syncJob ends the
                    // polling.
                    while (isActive) {
                        delay(collectionSelector.pullIntervalMs)
                        // Polls are skipped rather than queued while in the background or backing
                        // off.
                        if (!isSyncAllowed() || isBackingOff()) continue
                        requestSync("poll")
                    }
                }
            }
            return
        }
        cancelSync()
    }

    // Cancels any pending hint and the watcher job, and clears hint dedupe so a later restart
    // accepts hints again.
    private fun cancelSync() {
        hintJob?.cancel()
        hintJob = null
        lastHintSeq = 0L
        syncJob?.cancel()
        syncJob = null
    }

    // Each accepted hint cancels the previous pending one, so hints arriving within hintDelayMs
    // collapse into one request for the latest of them.
    private fun scheduleHint(seq: Long) {
        if (!canSyncWith() || !isSyncAllowed()) return
        if (!shouldAcceptHint(seq)) return
        hintJob?.cancel()
        hintJob = appScope.launch {
            delay(collectionSelector.hintDelayMs)
            // Checked again after the delay, since auth, foreground or the cursor may change
            // during the wait.
            if (!canSyncWith() || !isSyncAllowed()) return@launch
            if (!shouldAcceptHint(seq)) return@launch
            // lastHintSeq rises only when a request is actually sent. Example with cursor 5: after
            // hint 12 is sent, a later hint 11 is ignored because 11 <= 12.
            lastHintSeq = maxOf(lastHintSeq, seq)
            requestSync("remote-hint", true)
        }
    }

    // Suspends on the channel and handles requests one at a time; the gates run in order, and each
    // failing gate drops the request with continue.
    private suspend fun runSyncLoop() {
        for (request in requests) {
            if (!canSyncWith()) {
                orchestrator.pauseSync()
                continue
            }
            if (stoppedByUser) {
                logger.debug(TAG) { "Collection sync stopped by the user; skipping ${request.reason}" }
                continue
            }
            // In the background, only explicit requests or a drain that still has pending outbox
            // work get past this gate.
            if (!isSyncAllowed() && !request.explicit && !isDrainWithPendingOutbox(request)) {
                continue
            }
            // Remote-driven requests during backoff run runSync instead of settle; errors here are
            // only logged, and the backoff state is left as it is.
            if (request.reason in REMOTE_REASONS && isBackingOff()) {
                logger.debug(TAG) { "Push backoff active; pulling only for ${request.reason}" }
                debugger.applyStatus(
                    CollectionSyncDebugStatus(
                        CollectionSyncDebugStatus.Phase.APPLYING_REMOTE,
                        request.reason,
                        attempts,
                        prefs.collectionSyncCursor,
                        message = "pull only · push backoff active",
                    ),
                )
                runCatching {
                    orchestrator.runSync()
                }.onFailure { error ->
                    logger.logFailure(TAG, "pull-only cycle", error)
                }
                attempts = outboxDao.count()
                continue
            }

            // Non-explicit requests are dropped during backoff; explicit ones fall through and run
            // a full cycle anyway.
            if (!request.explicit && isBackingOff()) {
                logger.debug(TAG) { "Skipping collection sync during backoff: ${request.reason}" }
                debugger.applyStatus(
                    CollectionSyncDebugStatus(
                        CollectionSyncDebugStatus.Phase.BACKOFF,
                        request.reason,
                        attempts,
                        prefs.collectionSyncCursor,
                        message = "retry in ${(backoffUntil - clock()).coerceAtLeast(0L)} ms",
                    ),
                )
                orchestrator.onBackoff()
                continue
            }

            debugger.applyStatus(
                CollectionSyncDebugStatus(
                    CollectionSyncDebugStatus.Phase.QUEUED,
                    request.reason,
                    attempts,
                    prefs.collectionSyncCursor,
                ),
            )

            val cycleStartedAt = clock()
            val changed = try {
                // A null result means the cycle alone was cancelled. No backoff or post-sync work
                // follows.
                // settle runs the cycle under the library write gate and the sync mutex, after
                // draining the outbox.
                val result = runCancellable { orchestrator.settle() }
                // Null only when the cycle's own child was cancelled while this loop stayed
                // active.
                if (result == null) {
                    logger.info(TAG) { "Collection sync cycle (${request.reason}) stopped by the user" }
                    attempts = outboxDao.count()
                    debugger.showIdle(attempts, "stopped until the app is opened")
                    continue
                }
                val cycleDurationMs = clock() - cycleStartedAt
                if (cycleDurationMs >= SLOW_SYNC_CYCLE_LOG_THRESHOLD_MS) {
                    logger.info(TAG) {
                        "Collection sync cycle (${request.reason}) took ${cycleDurationMs}ms, changed=$result"
                    }
                }
                result
            } catch (error: Throwable) {
                // Rethrown so that cancelling the loop's scope ends the loop instead of counting
                // as a failed cycle.
                if (error is CancellationException) throw error
                logger.logFailure(TAG, "sync cycle", error)
                debugger.applyStatus(
                    CollectionSyncDebugStatus(
                        CollectionSyncDebugStatus.Phase.ERROR,
                        request.reason,
                        attempts,
                        prefs.collectionSyncCursor,
                        message = error.describeFailure(),
                    ),
                )
                // The current delay sets the wait, then the stored delay doubles; for example, a 2
                // s delay at t=1000 gives backoffUntil=3000 and a next delay of 4 s.
                backoffUntil = clock() + backoffDelay.inWholeMilliseconds
                backoffDelay = (backoffDelay * 2).coerceAtMost(collectionSelector.maxBackoffMs)
                debugger.applyStatus(
                    CollectionSyncDebugStatus(
                        CollectionSyncDebugStatus.Phase.BACKOFF,
                        request.reason,
                        attempts,
                        prefs.collectionSyncCursor,
                        message = "next retry in ${backoffDelay.inWholeSeconds}s",
                    ),
                )
                orchestrator.onBackoff()
                continue
            }

            // Each post-sync step is wrapped separately, so one failure neither stops the later
            // steps nor skips resetBackoff.
            flushPendingCaptures("sync-cycle")
            runCatching {
                postReconciler?.reconcile()
            }.onFailure { error ->
                logger.warn(TAG) { "Capture unsubmitted-post reconcile failed: ${error.message}" }
            }
            runCatching {
                permalinkHealer?.healPending()
            }.onFailure { error ->
                logger.warn(TAG) { "Capture stored-only re-identify failed: ${error.message}" }
            }
            runCatching {
                capturePostSync?.syncPendingPosts()
            }.onFailure { error ->
                logger.warn(TAG) { "Capture pending post sync failed: ${error.message}" }
            }
            // Reached only after settle succeeded, so any successful cycle clears backoff even if
            // a post-sync step failed.
            resetBackoff()
            attempts = outboxDao.count()
            if (changed) {
                syncListener?.onSyncComplete()
            }
            // Backoff was just cleared, so this non-forced request is accepted; a "drain" request
            // sent below in the same pass replaces it in the conflated channel.
            if (orchestrator.needsFollowUpSync()) {
                requestSync("after platform sync")
            }
            if (changed && shouldDrain(request, attempts)) {
                debugger.applyStatus(
                    CollectionSyncDebugStatus(
                        CollectionSyncDebugStatus.Phase.QUEUED,
                        "drain",
                        attempts,
                        prefs.collectionSyncCursor,
                        message = "drain remaining work",
                    ),
                )
                // With drainLimit 3, drain cycles raise the count to 1, 2 and then 3; the third
                // stops requeuing, resets the count and shows idle.
                if (request.reason == "drain") {
                    drainCount += 1
                    if (drainCount >= collectionSelector.drainLimit) {
                        logger.warn(TAG) {
                            "Pausing collection sync drain after ${collectionSelector.drainLimit} consecutive changed cycles"
                        }
                        drainCount = 0
                        debugger.showIdle(attempts, "drain paused")
                        continue
                    }
                } else {
                    drainCount = 0
                }
                // Skips queuing when the orchestrator reports a drain is already scheduled.
                if (!orchestrator.isDrainScheduled()) {
                    requestSync("drain")
                }
                continue
            }
            // An unchanged cycle, or one with no remaining work, ends the drain streak.
            drainCount = 0
            debugger.showIdle(attempts, if (changed) "cycle changed data" else "cycle idle")
        }
    }

    // Clears the user stop and sends an explicit request, which runs even in the background and
    // during backoff unless a later request replaces it first.
    fun requestManualSync() {
        stoppedByUser = false
        requestSync("manual", true)
    }

    fun canSync(): Boolean = canSyncWith()

    // Returns null when sync is not permitted or runSync fails. It goes around the queue, the
    // backoff state and the post-sync capture steps, and only clears stoppedByUser.
    suspend fun pullToRefresh(): Boolean? {
        if (!canSyncWith()) return null
        stoppedByUser = false
        return try {
            val refreshed = orchestrator.runSync()
            if (refreshed) syncListener?.onSyncComplete()
            refreshed
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logger.logFailure(TAG, "pull to refresh", e)
            null
        }
    }

    // Runs the block in a child job that can be cancelled on its own; returns null in that case.
    private suspend fun <T> runCancellable(block: suspend () -> T): T? = coroutineScope {
        val deferred = async { block() }
        activeJob = deferred
        try {
            deferred.await()
        } catch (e: CancellationException) {
            // Returns null only when the child was cancelled while the caller is still active; if
            // the caller itself is being cancelled, the exception is rethrown.
            if (!deferred.isCancelled || !currentCoroutineContext().isActive) throw e
            null
        } finally {
            activeJob = null
        }
    }

    // Lets a background drain continue while the orchestrator still reports outbox work.
    private fun isDrainWithPendingOutbox(request: SyncRequest): Boolean =
        request.reason == "drain" && orchestrator.hasPendingOutbox()

    // Non-forced requests are dropped during backoff; trySend's result is not checked.
    private fun requestSync(reason: String, force: Boolean = false) {
        if (!force && isBackingOff()) return
        logger.debug(TAG) { "Requesting collection sync: $reason" }
        requests.trySend(SyncRequest(reason, force))
    }

    // Signals onStart or onStop only on a change, so repeated scheduleSync calls do not start the
    // signal twice.
    private fun updateForeground() {
        if (canSyncWith() && isSyncAllowed()) {
            if (!foregroundActive) {
                remoteChangeSignal.onStart()
                foregroundActive = true
            }
        } else if (foregroundActive) {
            remoteChangeSignal.onStop()
            foregroundActive = false
        }
    }

    // Rejected batches are not applied; they send a forced "remote-record-gap" request so a
    // regular cycle can catch up.
    private suspend fun applyRemoteBatch(batch: CollectionUpdate.Records) {
        if (!canSyncWith()) {
            orchestrator.pauseSync()
            return
        }
        if (!isSyncAllowed()) return
        val cursor = prefs.collectionSyncCursor
        val records = batch.records
        // Apply only a batch that starts past the cursor and has strictly increasing sequence numbers.
        val contiguous = records.isNotEmpty() &&
            records.first().serverSeq > cursor &&
            records.zipWithNext().all { (previous, next) ->
                next.serverSeq > previous.serverSeq
            }
        if (!contiguous) {
            requestSync("remote-record-gap", true)
            return
        }

        debugger.applyStatus(
            CollectionSyncDebugStatus(
                CollectionSyncDebugStatus.Phase.APPLYING_REMOTE,
                "remote-records",
                attempts,
                prefs.collectionSyncCursor,
                batch.highestServerSeq,
                "${records.size} records · seq=${batch.highestServerSeq}",
            ),
        )

        // After handing the records over, it sends a forced request so a cycle follows even during
        // backoff.
        orchestrator.pushEntityRecords(records)
        requestSync("remote-records-applied", true)
    }

    // With cursor 50 and lastHintSeq 60: seq 0 gives false, 40 gives true (reset pull), 50 gives
    // false, 60 gives false and 61 gives true.
    private fun shouldAcceptHint(seq: Long): Boolean {
        if (seq <= 0L) return false
        val cursor = prefs.collectionSyncCursor
        if (seq < cursor) {
            logger.info(TAG) { "Collection sync hint seq=$seq behind cursor=$cursor; requesting reset pull" }
            return true
        }
        // After the check above, this catches only seq equal to the cursor.
        if (seq <= cursor) {
            logger.debug(TAG) { "Ignoring collection sync hint at seq=$seq (cursor=$cursor)" }
            return false
        }
        if (seq <= lastHintSeq) {
            logger.debug(TAG) { "Ignoring collection sync hint at seq=$seq (already requested)" }
            return false
        }
        return true
    }

    // Remote-driven cycles never drain; other cycles drain while the outbox count is non-zero or
    // the orchestrator reports pending outbox work.
    private fun shouldDrain(request: SyncRequest, pending: Int): Boolean {
        return when (request.reason) {
            "remote-hint", "remote-records-applied" -> false
            else -> pending > 0 || orchestrator.hasPendingOutbox()
        }
    }

    // Requires the enabled preference, a SignedIn state and paid-or-forced entitlement; by default
    // it reads the current auth value.
    private fun canSyncWith(state: AuthState = authState.state.value): Boolean {
        if (!prefs.isCollectionSyncEnabled()) return false
        if (state !is AuthState.SignedIn) return false
        return entitlement.isPaidOrForced(collectionSelector.paidOverride)
    }

    // The same check as canSyncWith without the enabled preference.
    private fun isSignedIn(state: AuthState = authState.state.value): Boolean {
        if (state !is AuthState.SignedIn) return false
        return entitlement.isPaidOrForced(collectionSelector.paidOverride)
    }

    // Does nothing without a submitter; a flush failure is logged and never stops the cycle.
    private suspend fun flushPendingCaptures(reason: String) {
        val submitter = captureSubmitter ?: return
        runCatching { submitter.flushPendingCaptures(force = true) }
            .onSuccess { submitted ->
                if (submitted > 0) {
                    logger.info(TAG) { "Flushed $submitted pending capture share(s) ($reason)" }
                }
            }
            .onFailure { error ->
                logger.warn(TAG) { "Pending capture share flush failed ($reason): ${error.message}" }
            }
    }

    // syncAllowed in the selector permits background sync; otherwise only the current foreground
    // value decides.
    private fun isSyncAllowed(): Boolean = collectionSelector.syncAllowed || lifecycleTracker.foreground.value

    private fun isBackingOff(): Boolean = clock() < backoffUntil

    private fun resetBackoff() {
        backoffDelay = collectionSelector.initialBackoffMs
        backoffUntil = 0L
    }

    // explicit carries requestSync's force flag and lets a request pass the background and backoff
    // gates.
    private data class SyncRequest(
        val reason: String,
        val explicit: Boolean,
    )

    private companion object {
        private const val TAG = "CollectionSyncDriver"
        /**
         * Cycles that take at least 10 s are logged at info level with their reason and result.
         */
        private const val SLOW_SYNC_CYCLE_LOG_THRESHOLD_MS = 10_000L

        // Remote-driven reasons that still pull while push backoff is active.
        private val REMOTE_REASONS = setOf("remote-hint", "remote-records-applied", "remote-record-gap")
    }
}


/**
 * Returns at once when periodic sync is disabled; otherwise it waits one interval before each
 * check and sends a non-forced "periodic" request only when every gate passes.
 */
private class PeriodicSyncLoop(
    private val syncConfig: CollectionSyncDriverConfig,
    private val isBackingOff: () -> Boolean,
    private val isSyncAllowed: () -> Boolean,
    private val canSync: () -> Boolean,
    private val requestSync: (trigger: String, requireForeground: Boolean) -> Unit,
) {
    suspend fun run() {
        if (!syncConfig.periodicEnabled) return
        while (currentCoroutineContext().isActive) {
            delay(syncConfig.periodicInterval)
            if (canSync() && isSyncAllowed() && !isBackingOff()) {
                requestSync("periodic", false)
            }
        }
    }
}

/**
 * Debounce means a burst of count changes is handled once, after a quiet period. It records the
 * count, moves the debugger to idle when it is not already idle, and requests an upload for a
 * non-zero count.
 */
private class DebouncedCountLauncher(
    private val outboxDao: OutboxDao,
    private val syncConfig: CollectionSyncDriverConfig,
    private val canSync: () -> Boolean,
    private val isSyncAllowed: () -> Boolean,
    private val requestSync: (trigger: String, requireForeground: Boolean) -> Unit,
    private val updatePendingCount: (Int) -> Unit,
    private val debugger: CollectionSyncDebugger,
    private val scope: CoroutineScope,
) {
    fun launch() {
        scope.launch {
            outboxDao.observeCount()
                .debounce(syncConfig.debounce)
                .collect {
                    updatePendingCount(it)
                    if (canSync() && isSyncAllowed()) {
                        val current = debugger.state.value
                        if (!current.isIdle) {
                            debugger.showIdle(it, if (it > 0) "local changes pending upload" else null)
                        }
                    }
                    if (it > 0 && canSync() && isSyncAllowed()) {
                        requestSync("outbox", false)
                    }
                }
        }
    }
}

/**
 * Routes remote updates the same way as the inline collector in scheduleSync, with hints passed as
 * nullable sequences.
 */
private class EventFlowLauncher(
    private val syncHook: CollectionUpdateFeed,
    private val scope: CoroutineScope,
    private val scheduleHint: (Long?) -> Unit,
    private val applyRemoteBatch: suspend (CollectionUpdate.Records) -> Unit,
) {
    fun launch() {
        scope.launch {
            syncHook.observeUpdates().collect { update ->
                when (update) {
                    is CollectionUpdate.Records -> applyRemoteBatch(update)
                    is CollectionUpdate.Hint -> scheduleHint(update.highestServerSeq)
                }
            }
        }
    }
}

/**
 * Decides from the emitted state, not the current one. It flushes captures only when full sync is
 * permitted and sends a forced request when signed in and entitled, even with the preference off.
 */
private class AuthStateCollector(
    private val refreshState: () -> Unit,
    private val isSignedIn: (AuthState) -> Boolean,
    private val canSyncWith: (AuthState) -> Boolean,
    private val requestSync: (String, Boolean) -> Unit,
    private val flushPendingCaptures: suspend (String) -> Unit,
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        refreshState()
        if (canSyncWith(value)) {
            flushPendingCaptures("auth-state")
        }
        if (isSignedIn(value)) {
            requestSync("auth-state", true)
        }
    }
}

/**
 * Each tier change refreshes state, flushes captures when the tier is allowed, and sends a forced
 * "entitlement" request when sync is permitted.
 */
private class TierCollector(
    private val refreshState: () -> Unit,
    private val isTierAllowed: () -> Boolean,
    private val canSync: () -> Boolean,
    private val requestSync: (String, Boolean) -> Unit,
    private val flushPendingCaptures: suspend (String) -> Unit,
) : FlowCollector<UserTier> {
    override suspend fun emit(value: UserTier) {
        refreshState()
        if (isTierAllowed()) {
            flushPendingCaptures("entitlement")
        }
        if (canSync()) {
            requestSync("entitlement", true)
        }
    }
}

/**
 * Empty sets are ignored; a non-empty set sends a non-forced request only while sync is permitted
 * and allowed.
 */
private class PlatformIdsCollector(
    private val canSync: () -> Boolean,
    private val isSyncAllowed: () -> Boolean,
    private val requestSync: (String, Boolean) -> Unit,
) : FlowCollector<Set<Long>> {
    override suspend fun emit(value: Set<Long>) {
        if (value.isNotEmpty() && canSync() && isSyncAllowed()) {
            requestSync("platform-sync", false)
        }
    }
}

/**
 * refreshState runs for every value, including the skipped first one. Later false values only
 * refresh, and a true value sends a forced "foreground" request when canSync holds.
 */
private class ForegroundCollector(
    private val setForeground: (Boolean) -> Unit,
    private val canSync: () -> Boolean,
    private val requestSync: (String, Boolean) -> Unit,
    private val refreshState: () -> Unit,
) : FlowCollector<Boolean> {
    // The first emitted value is ignored.
    private var skipNext = true

    override suspend fun emit(value: Boolean) {
        refreshState()
        if (skipNext) {
            skipNext = false
            return
        }
        if (value) {
            setForeground(false)
            if (canSync()) {
                requestSync("foreground", true)
            }
        }
    }
}

/**
 * Wraps a suspend lambda so that run invokes it in the caller's coroutine.
 */
private class SuspendBlockRunner(private val block: suspend () -> Unit) {
    suspend fun run() = block()
}
