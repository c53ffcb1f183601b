package com.velnoro.domain.sync.collection

import com.velnoro.platform.auth.AuthStateService
import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.data.sync.CollectionBackupSync
import com.velnoro.data.sync.SyncSizeEstimator
import kotlinx.coroutines.CoroutineDispatcher

class CollectionSyncOrchestrator(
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
    private val accountSwitchGate: CollectionSyncAccountSwitchGate,
    private val syncMetaDao: SyncMetaDao? = null,
    private val postSyncHook: BrowserAuthFlow? = null,
    private val dispatcher: CoroutineDispatcher,
) {
    private suspend fun flushOutbox() {
        // Without a sync metadata DAO nothing is flushed: the outbox rows stay too, so they are
        // handled on a later flush when a DAO is present.
        val dao = syncMetaDao ?: return
        // Read once, so every entry in this flush is compared against the same device label.
        val clientId = clientIdProvider.getLabel()

        // Entity keys grouped by entity type
        val counts = consistencyChecker.countsByEntityType()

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
    private suspend fun refreshPreferenceSync(isPath: Boolean) {
        // Check if preference rows have been synced.
        val counts = collectionStore.countRowsByTable()
        // A table missing from the counts is treated as zero rows, so the source is recorded.
        val prefCount = counts["preference"] ?: 0L
        if (prefCount == 0L) {
            syncStore.syncSourceInstance("preference")
        } else if (isPath) {
            reconcileSyncKeys()
        }

        // Runs after either branch, or when neither runs.
        postSyncHook?.afterSync(isPath)
    }

    /**
     * Hands the current set of preference keys to the sync store and logs when it
     * reports a change.
     */
    private suspend fun reconcileSyncKeys() {
        val localKeys = consistencyChecker
            .keysForType("preference")
            .toSet()
        if (syncStore.recordRoamingPreferences(localKeys)) {
            logger.info(tag = "CollectionSyncOrchestrator") { roamingMessage() }
        }
    }

    /** Returns the post-sync hook's answer, or false when there is no hook. */
    private suspend fun runPostSyncHook(): Boolean = postSyncHook?.shouldRun() ?: false

    private companion object
}
