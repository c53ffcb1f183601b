package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.CollectionCoverageResponse
import com.velnoro.p3.platform.sync.collection.CollectionClient
import com.velnoro.p3.platform.sync.collection.logFailure
import kotlin.time.Clock

/**
 * Coroutine wrapper that drives the collection sync loop. It exposes a pull
 * session (coverage, cursor and retry state) to the runner and hosts the
 * repair and bootstrap steps of the loop.
 */
class CollectionSyncOrchestrator(
    private val collectionClient: CollectionClient,
    private val sessionStateStore: SessionStateStore,
    private val sessionReporter: SyncSessionReporter,
    private val clock: SyncClock = SyncClock.Default,
    private val logger: AppLogger = AppLogger,
) {
    private fun pullSession(pullSyncKey: String): CollectionPullSession = object : CollectionPullSession {
        // A failed fetch is logged and reported as null rather than thrown.
        override suspend fun getCoverage(): CollectionCoverageResponse? =
            collectionClient.fetchCoverage()
                .onFailure {
                    logger.logFailure(TAG, "coverage", it)
                }
                .getOrNull()

        // Counts are cached only when coverage arrives, so a failed or empty fetch is retried on
        // the next call instead of being stored as null.
        override suspend fun getServerSeqs(): Map<String, Long>? {
            cachedCoverage?.let { return it }
            val counts = getCoverage()?.counts ?: return null
            cachedCoverage = counts
            return counts
        }

        override suspend fun getLatestSeq(): Long = resolveHighestServerSeq()

        override fun getCursorMs(): Long = sessionReporter.getCursorMs()

        override suspend fun needsHeal(): Boolean = pullOutcome().needsHeal

        override suspend fun isCoverageComplete(): Boolean = fetchSnapshot(pullSyncKey).pushedAny

        override suspend fun resetCoverage() {
            reconcileSyncKeys()
        }

        // Applies pending local changes; the result tells whether the upsert pass changed anything.
        override suspend fun hasMore(): Boolean {
            // With nothing pending, return before collecting any changes.
            if (pendingChangeStore.pendingCount() == 0) return false
            val changes = pendingChangeSource.collect()
            var applied = false
            if (changes.upserts.isNotEmpty()) {
                applied = pendingChangeStore.applyUpserts(changes.upserts)
                // Refresh runs only after upserts. Deletes never affect the returned flag.
                pendingChangeStore.refresh()
            }
            if (changes.deletes.isNotEmpty()) {
                pendingChangeStore.applyDeletes(changes.deletes)
            }
            return applied
        }

        override suspend fun markApplied(syncKey: String, value: Long?) {
            // A null value falls back to the last known server seq.
            val seq = value ?: lastKnownServerSeq()
            publishDebugStatus(CollectionSyncDebugStatus.Phase.RECONCILING, syncKey, pulled = seq)
        }

        override suspend fun <T> runWithLock(syncKey: String, block: suspend () -> T): T =
            runWithCollectionRepairLock(syncKey, block)

        override fun setCursorMs(value: Long) {
            clock.setCursor(value)
        }

        override fun setRetryCount(value: Int) {
            clock.setRetry(value)
        }
    }

    /** Logs repair progress at most once every ten seconds. */
    private fun repairProgressListener(syncKey: String, startedAtMs: Long): RepairProgressListener {
        // Starting from startedAtMs means the first log comes at least 10 s into the repair. For
        // example, with a start at 0, callbacks at 4000, 10000, 15000 and 20000 ms log only at
        // 10000 and 20000.
        var lastProgressLogMs = startedAtMs
        return RepairProgressListener { done, total ->
            val nowMs = Clock.System.now().toEpochMilliseconds()
            if (nowMs - lastProgressLogMs >= 10000L) {
                lastProgressLogMs = nowMs
                logger.log(TAG) {
                    "Collection sync repairing $syncKey: $done/$total row(s) after ${nowMs - startedAtMs}ms"
                }
            }
        }
    }

    /**
     * A function reference, so the flag is read on each call rather than once.
     */
    private fun platformSyncYieldCheck(): () -> Boolean = ::yieldingToPlatformSync

    private fun bootstrapStep(
        syncKey: String,
        resumed: Boolean,
        platformReady: Boolean,
        platformBootstrapped: Boolean,
    ): suspend () -> Unit {
        var repairedClassification = false
        return {
            if (resumed && platformReady) {
                if (!platformBootstrapped) {
                    bootstrapPlatformSync()
                }
                reconcileReadMode()
            }
            // One-time repair, guarded by the stored repair version.
            if (sessionStateStore.tagListRepairVersion() < 1) {
                repairedClassification = tagListRepairer.repairClassificationFields()
                // The version is stored even when nothing was repaired. If the repair throws, it
                // stays below 1 and the repair runs again.
                sessionStateStore.setTagListRepairVersion(1)
                if (repairedClassification) {
                    logger.log(TAG) { "Repaired tag list classification fields for current read mode" }
                }
            }
            if (!resumed) {
                runBootstrapStep(false, "bootstrap capture") {
                    // A snapshot is fetched only once the capture count reaches the policy
                    // threshold.
                    if (bootstrapCaptureCount >= bootstrapPolicy.captureThreshold()) {
                        fetchSnapshot(syncKey)
                    }
                }
            }
        }
    }

    private fun tagListRepairBlock(): suspend () -> Unit = {
        tagListRepairer.repairTagLists()
    }

    private companion object {
        const val TAG = "CollectionSyncOrchestrator"
    }
}
