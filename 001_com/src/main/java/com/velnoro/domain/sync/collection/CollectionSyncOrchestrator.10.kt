package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.CollectionCoverageResponse
import com.velnoro.p3.api.sync.CollectionStatusResponse
import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.data.sync.CollectionBackupSync
import com.velnoro.data.sync.SyncSizeEstimator
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.auth.AuthState
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.p3.platform.sync.collection.CollectionSyncClient
import kotlinx.coroutines.flow.StateFlow

internal class CollectionSyncOrchestrator(
    private val collectionClient: CollectionSyncClient,
    private val outboxDao: OutboxDao,
    private val consistencyChecker: CollectionInboundApplyEngine,
    private val syncStore: CollectionBackupSync,
    private val collectionStore: SyncSizeEstimator,
    private val collectionClient2: CollectionSyncPlanner,
    private val batchWriter: CollectionSyncer,
    private val clock: CollectionSyncCursor,
    private val backoff: CollectionSyncHealthMonitor,
    private val preferences: PreferencesRepository,
    private val authProvider: AuthStateService,
    private val clientIdProvider: SyncLabel,
    private val logger: Logger2,
    private val accountSwitchGate: CollectionSyncDebugger,
    private val syncComponent: CollectionSyncComponent,
    private val postSyncHook: CollectionDigestSync? = null,
    private val statusFlow2: StateFlow<ReviewHold>,
) {
    private var cachedServerSeq: Long? = null
    private var baselineSeq: Long? = null
    private var pendingBacklog: Int = 0
    private val progressTracker = CollectionSyncJobTracker(
        clock = clock,
        clientIdProvider = clientIdProvider,
        statusFlow = statusFlow2,
    )
    private var allCountsZero: Boolean = false
    private var lastPending: Int = 0
    private var forceRebaseline: Boolean = false

    private companion object

    private suspend fun isCoverageComplete(coverage: CollectionCoverageResponse): Boolean {
        if (pendingBacklog > 0) return false
        if (!syncStore.hasPendingChanges()) return false
        if (preferences.isCoverageCheckSuppressed()) return false
        val syncedFavorites = preferences.syncedFavoritesCount()
        if (syncedFavorites < 7) return false
        val libraryTracksCount = preferences.libraryTracksCount()
        if (libraryTracksCount < 1) return false
        val localAlbumCount = preferences.localAlbumCount()
        if (localAlbumCount < 1) return false
        if (consistencyChecker.actionableCount() > 0) return false
        val localWatermark = clock.getWatermark()
        // The local watermark must equal the server's highest sequence exactly.
        if (localWatermark != coverage.highestServerSeq) return false

        // Compare digests when the server sent them and a digest checker is available.
        val serverDigests = coverage.typeDigests
        val digestSync = postSyncHook
        // When both digests and a digest checker exist, the digest result is final and the
        // row-count checks below are skipped.
        if (serverDigests != null && digestSync != null) {
            return digestSync.digestsMatch(serverDigests)
        }

        val localCounts = collectionStore.countRowsByTable()
        val localPrefCount = localCounts["preference"] ?: 0L
        if (localPrefCount == 0L) return false

        val terminalCounts = consistencyChecker.terminalCountsByEntityType()
        val allTypes = localCounts.keys + coverage.counts.keys + terminalCounts.keys
        // Types are taken from the union of all three maps, so a type present on only one side is
        // compared against 0. Local count adds terminal rows: 5 rows plus 2 terminal matches a
        // server count of 7.
        return allTypes.all { type ->
            val local = (localCounts[type] ?: 0L) + (terminalCounts[type] ?: 0L)
            val server = coverage.counts[type] ?: 0L
            local == server
        }
    }

    private suspend fun resolveHighestServerSeq(): Long? {
        // The first fetched value is reused for later calls. A failed fetch stores nothing, so the
        // next call tries again.
        cachedServerSeq?.let { return it }
        val response = collectionClient.fetchStatus().getOrNull() ?: return null
        cachedServerSeq = response.highestServerSeq
        return cachedServerSeq
    }

    private suspend fun refreshStatus(markSyncing: Boolean = false, preferCached: Boolean = false) {
        val localLastSeq = clock.getWatermark()
        val response: CollectionStatusResponse =
            collectionClient.fetchStatus(
                sinceSeq = localLastSeq,
                clientId = clientIdProvider.getLabel(),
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
        val latest = collectionClient.fetchStatus(
            sinceSeq = sinceSeq,
            clientId = clientIdProvider.getLabel(),
        ).getOrNull()
        return latest?.pendingCount
    }

    private suspend fun publishProgress(preserveRemaining: Boolean, preservePhase: Boolean) {
        val outboxRows = outboxDao.count()
        val queuedRows = consistencyChecker.actionableCount()
        progressTracker.setBaseline(outboxRows, queuedRows)
        val shouldKeepRemaining =
            preservePhase || forceRebaseline || progressTracker.hasQueuedRows()
        progressTracker.update(preserveRemaining, shouldKeepRemaining)
        accountSwitchGate.refreshStatus(progressTracker.progress())
    }

    private suspend fun publishDebugStatus(
        phase: CollectionSyncDebugStatus.Phase,
        detail: String? = null,
        lastCursor: Long? = clock.getWatermark(),
        firstCursor: Long? = cachedServerSeq,
    ) {
        val outboxRows = outboxDao.count()
        // isCoverageComplete reads this value, so coverage counts as incomplete while outbox rows
        // existed at the last debug publish.
        pendingBacklog = outboxRows
        val queuedRows = consistencyChecker.actionableCount()
        progressTracker.setBaseline(outboxRows, queuedRows)
        val status = CollectionSyncDebugStatus(
            phase = phase,
            outboxRows = outboxRows,
            lastCursor = lastCursor,
            firstCursor = firstCursor,
            detail = detail,
            queuedRows = queuedRows,
        )
        accountSwitchGate.applyStatus(status, progressTracker.progress())
    }

    private fun onAuthUserChanged() {
        val state = authProvider.getState().value
        // Signed-out states and a missing userId leave the stored id unchanged.
        if (state !is AuthState.SignedIn) return
        val userId = state.userId ?: return
        val storedUserId = preferences.syncedUserId()
        if (storedUserId == userId) return
        // A first sign-in with no stored id keeps the cursor. Only a switch between accounts
        // resets it, before the new id is stored.
        if (storedUserId != null) {
            // Another account signed in: restart the sync cursor from zero.
            logger.info("CollectionSyncOrchestrator") {
                "Auth userId changed; resetting sync cursor for new account"
            }
            clock.setWatermark(0L)
        }
        preferences.setSyncedUserId(userId)
    }

}
