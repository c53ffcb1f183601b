package com.velnoro.domain.sync.collection

import com.velnoro.data.sync.CollectionBackupSync
import com.velnoro.data.sync.CollectionSyncRebaselineGate
import com.velnoro.data.sync.SyncSizeEstimator
import com.velnoro.app.domain.sync.LibraryWriteGate
import com.velnoro.p3.platform.sync.collection.CollectionSyncClient
import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.platform.auth.AuthState
import com.velnoro.platform.auth.EntitlementManager
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.withLock

// Orchestrates collection sync: decides whether the collection is caught up and idle, and
// applies entity records while holding the write lock.
class CollectionSyncOrchestrator @Inject constructor(
    private val collectionClient: CollectionSyncClient,
    private val outboxDao: OutboxDao,
    private val syncStore: CollectionBackupSync,
    private val collectionStore: SyncSizeEstimator,
    private val collectionClient2: CollectionSyncPlanner,
    private val batchWriter: CollectionSyncer,
    internal val clock: CollectionSyncCursor,
    private val preferences: PreferencesRepository,
    private val authProvider: AuthStateService,
    private val authRefresher: EntitlementManager,
    private val clientIdProvider: MergeOptions,
    private val accountSwitchGate: CollectionSyncDebugger,
    private val dispatcher: CoroutineDispatcher,
    private val sessionReporter: SavedFilterReconciler,
    private val config: CollectionSyncOrchestratorConfig,
    private val progressTracker2: CollectionState,
    private val rebaselineGate: CollectionSyncRebaselineGate? = null,
    private val accountSwitchGate2: CollectionSyncAccountSwitchGate? = null,
    private val lockHelper: LibraryWriteGate,
) {
    private companion object
    private var settled = false

    /**
     * Local checks run first so the network status call in the last step is only made once every
     * local condition passes.
     */
    private suspend fun isSynced(): Boolean {
        if (!isSwitchGateOpen()) return false
        if (collectionClient.observeSyncing().value) return false
        val userId = (authProvider.observeState().value as? AuthState.SignedIn)?.userId
            ?: return false
        // The signed-in user must match the user collection sync is recorded for; any other
        // account is never reported as synced.
        if (userId != preferences.collectionSyncUserId()) return false
        val gate = rebaselineGate
        // Without a rebaseline gate this check is skipped; with one, only State.Done lets sync
        // count as complete.
        if (gate != null) {
            val st = gate.currentState()
            if (st != CollectionSyncRebaselineGate.State.Done) return false
        }
        if (preferences.isCollectionSyncBlocked()) return false
        val progress = progressTracker2.observe().value
        if (progress?.isActive == true) return false
        if (preferences.isCollectionSyncPaused()) return false
        if (!syncStore.isUpToDate()) return false
        if (!runPostSyncHook()) return false
        val watermark = clock.watermark
        // A zero watermark is treated as never synced and answers false without asking the server.
        if (watermark == 0L) return false
        // A failed status fetch yields null here and counts as not synced rather than throwing.
        val status = collectionClient.fetchStatus(watermark, clientIdProvider.clientId()).getOrNull()
            ?: return false
        // A reported pendingCount decides alone; only when it is null does the watermark have to
        // reach highestServerSeq, so watermark 120 against highestServerSeq 118 counts as synced.
        return status.pendingCount?.let { it == 0L } ?: (watermark >= status.highestServerSeq)
    }

    private suspend fun isSwitchGateOpen(): Boolean {
        if (!preferences.isCollectionSyncEnabled()) return false
        if (authProvider.observeState().value !is AuthState.SignedIn) return false
        if (!config.skipEntitlementCheck()) {
            if (!authRefresher.isEntitled(false)) return false
        }
        // A missing account-switch gate counts as no switch pending.
        return !(accountSwitchGate2?.isSwitchPending() ?: false)
    }

    suspend fun pushEntityRecords(records: List<com.velnoro.p3.api.sync.EntityRecord>): Boolean = lockHelper.runGuarded {
        writeMutex().withLock {
            setPushing(false)
            // Records are not applied while an account switch is pending.
            if (accountSwitchGate2?.isSwitchPending() == true) return@withLock false
            inboundEngine().applyRecords(records)
        }
    }
}
