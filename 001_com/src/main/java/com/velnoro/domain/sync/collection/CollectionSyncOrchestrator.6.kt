package com.velnoro.domain.sync.collection

import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.data.sync.CollectionBackupSync
import com.velnoro.data.sync.LocalCollectionStore
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.p3.platform.sync.collection.CollectionSyncClient
import com.velnoro.p3.platform.sync.collection.describeSyncError
import com.velnoro.p3.platform.sync.collection.logSyncFailure
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.StateFlow

internal class CollectionSyncOrchestrator(
    private val syncClient: CollectionSyncClient,
    private val outboxDao: OutboxDao,
    private val applyEngine: CollectionInboundApplyEngine,
    private val localStore: LocalCollectionStore,
    private val backupSync: CollectionBackupSync,
    private val jobTracker: CollectionSyncJobTracker,
    private val planner: CollectionSyncPlanner,
    internal val cursor: CollectionSyncCursor,
    private val syncer: CollectionSyncer,
    private val preferencesRepository: PreferencesRepository,
    private val authStateService: AuthStateService,
    private val logger: Logger2,
    private val ioDispatcher: CoroutineDispatcher,
    private val syncerRunner: CollectionSyncerRunner?,
    private val pageBudget: CollectionSyncPageBudget,
    private val syncMetaDao: SyncMetaDao?,
    private val healthMonitor: CollectionSyncHealthMonitor,
    private val browserAuthFlow: BrowserAuthFlow?,
    private val reviewHold: StateFlow<ReviewHold?>,
    private val progressTracker: SyncProgressTracker,
) {
    private var baselineSeq: Long? = null

    private var restoreAlreadyPerformedThisSession = false

    /**
     * Runs one cycle: an optional restore, initial push or catch-up, then paged pulls from the
     * cursor watermark. Every path that finishes its pull applies the pending inbox before
     * returning.
     */
    private suspend fun runSyncCycle(): PullOutcome {
        prepareCycle()
        var hadChanges = false
        var since = cursor.watermark

        // A first sync on a signed-in device may restore from a backup before pulling.
        val authFlow = browserAuthFlow
        // Restore is tried only on a zero watermark, with a signed-in user, and while no restore
        // has been recorded for this session.
        val restored = if (
            authFlow != null &&
            isSignedIn() &&
            since == 0L &&
            !restoreAlreadyPerformedThisSession &&
            authFlow.canRestore()
        ) {
            runRestore(authFlow)
        } else {
            null
        }

        if (restored != null) {
            healthMonitor.clearFailures()
            hadChanges = restored
            // Restore and push can advance the cursor, so the watermark is read again rather than
            // reusing the old value.
            since = cursor.watermark
            pushOutbox()
        } else if (since == 0L && !restoreAlreadyPerformedThisSession) {
            // Local data exists but the server has none yet: it is uploaded first.
            val uploadLocalData = localStore.hasLocalData() && !hasRemoteData()
            browserAuthFlow?.onInitialSyncStarted()
            if (uploadLocalData && !progressTracker.hasTarget()) {
                // Base falls back from the current target to baselineSeq and then to 0. For
                // example, 120 local rows with a base of 30 give a target of 150.
                val base = progressTracker.target() ?: baselineSeq ?: 0L
                progressTracker.setTarget(localStore.countRowsByTable().values.sum() + base)
            }
            val outcome = runInitialPush()
            hadChanges = outcome.hadPositiveProgress
            since = cursor.watermark
            pushOutbox()
            if (uploadLocalData && outcome.hadNegativeSignal) {
                preferencesRepository.setLocalDataUploaded(true)
            }
            // Without a negative signal the cycle ends here and the paged pull below is skipped.
            if (!outcome.hadNegativeSignal) {
                applyEngine.applyPending()
                updateDebugStatus(CollectionSyncDebugStatus.Phase.APPLYING_REMOTE, "apply pending inbox")
                return outcome
            }
        } else if (since > 0L && needsCatchUp()) {
            val outcome = runCatchUp(since)
            hadChanges = outcome.hadPositiveProgress
            // With skipPostApply, the pull below starts from the pre-catch-up watermark.
            if (!outcome.skipPostApply) {
                since = cursor.watermark
                pushOutbox()
                if (!outcome.hadNegativeSignal) {
                    applyEngine.applyPending()
                    updateDebugStatus(CollectionSyncDebugStatus.Phase.APPLYING_REMOTE, "apply pending inbox")
                    return outcome
                }
            }
        }

        var page = 0
        val serverHead = resolveHighestServerSeq()
        while (true) {
            page++
            updateDebugStatus(
                CollectionSyncDebugStatus.Phase.PULLING,
                "page $page \u00b7 requesting since=$since",
                since,
                serverHead,
            )
            // The page size is clamped so that a zero or negative budget still asks for one
            // record, and no request exceeds 2000.
            val result = syncClient.pull(since, pageBudget.pageSize().coerceIn(1, 2000))
            val response = result.getOrElse { error ->
                logSyncFailure(logger, "CollectionSyncOrchestrator", "pull", error)
                healthMonitor.recordPullFailure()
                updateDebugStatus(
                    CollectionSyncDebugStatus.Phase.ERROR,
                    "page $page \u00b7 ${describeSyncError(error)}",
                    since,
                    serverHead,
                )
                // A failed pull returns without applying the inbox or clearing health failures.
                // Pages staged before the failure stay staged.
                return PullOutcome(hadPositiveProgress = hadChanges, hadNegativeSignal = false)
            }
            if (response.entities.isEmpty() && !response.hasMore) {
                updateDebugStatus(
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
            val applied = applyEngine.stagePage(response.entities, response.nextSince)
            progressTracker.setTarget(progressFor(response.entities))
            if (response.hasMore) {
                // Local changes are pushed between pages only when more pages follow.
                pushOutbox(duringPull = true)
            }
            since = response.nextSince
            // The page was staged, but a cursor that does not advance cannot be pulled from again.
            if (response.nextSince <= previousSince) {
                break
            }
            updateDebugStatus(
                CollectionSyncDebugStatus.Phase.PULLING,
                "page $page \u00b7 $previousSince\u2192${response.nextSince} \u00b7 " +
                    "${response.entities.size} records \u00b7 hasMore=${response.hasMore}",
                serverHead = serverHead,
            )
            hadChanges = hadChanges || applied
            if (!response.hasMore) {
                break
            }
            if (shouldStopPulling()) {
                // This early stop skips the apply step and leaves the progress target unreset.
                return PullOutcome(hadPositiveProgress = hadChanges, hadNegativeSignal = false)
            }
        }

        progressTracker.setTarget(0L)
        applyEngine.applyPending()
        browserAuthFlow?.onPullCompleted()
        healthMonitor.clearFailures()
        healthMonitor.recordPullCompleted()
        updateDebugStatus(CollectionSyncDebugStatus.Phase.APPLYING_REMOTE, "apply pending inbox")
        // Only a pull that reaches the head returns hadNegativeSignal = true.
        return PullOutcome(hadPositiveProgress = hadChanges, hadNegativeSignal = true)
    }

    private companion object
}
