package com.velnoro.domain.sync.collection

import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.data.sync.CollectionBackupSync
import com.velnoro.data.sync.SyncSizeEstimator
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.app.domain.sync.LibraryWriteGate
import com.velnoro.platform.auth.AuthStateService
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

class CollectionSyncOrchestrator(
    private val outboxDao: OutboxDao,
    private val backupSync: CollectionBackupSync,
    private val sizeEstimator: SyncSizeEstimator,
    private val collectionStore: CollectionStore,
    private val collectionClient: CollectionHubSyncClient,
    private val preferences: PreferencesRepository,
    private val authProvider: AuthStateService,
    private val syncStore: SyncStore,
    private val config: OrchestratorConfig,
    private val backoff: CollectionBackoff,
    private val lockHelper: LibraryWriteGate,
    private val collectionFetcher: CollectionSnapshotFetcher,
    private val progressTracker: CollectionProgressTracker,
) {

    private var baselineSeq: Long? = null

    private var settlePending = false

    private val snapshotProgressListener = SnapshotProgressListener()

    private companion object

    /** Drains pending uploads, runs one sync cycle and, when it pulled, merges the pulled changes —
     *  all under the library-write lock and the sync mutex. Returns whether anything changed. */
    suspend fun settle(): Boolean = lockHelper.withCatalog {
        mutex.withLock {
            // Cleared before the drain, so it ends up false even when the drain fails and the run
            // returns early.
            settlePending = false
            // A failed drain returns before any attempt is recorded or progress starts, so backoff
            // is left untouched.
            if (!drainPendingUploads()) return@withLock false
            progressTracker.start()
            publishHealth()
            val outcome = syncCycle()
            // Merges only run when this cycle actually pulled.
            val merged = outcome.pulled && runStep("settle merges (pull only)") { mergeServerChanges() }
            publishHealth(outcome.changed || merged, !outcome.pulled)
            outcome.changed || merged
        }
    }

    private suspend fun fetchSnapshot(idToken: String): CollectionSnapshotFetcher.FetchResult =
        collectionFetcher.fetch(idToken, snapshotProgressListener)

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
        backoff.recordAttempt()
        return try {
            runSyncCycle()
        } catch (e: Throwable) {
            // Cancellation is not counted as a failure, so cancelling a cycle never grows the
            // backoff.
            if (e !is CancellationException) {
                backoff.recordFailure()
            }
            throw e
        }
    }
}
