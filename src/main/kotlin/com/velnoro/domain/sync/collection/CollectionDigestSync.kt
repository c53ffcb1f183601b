package com.velnoro.domain.sync.collection

import com.velnoro.data.sync.CollectionBackupSync
import com.velnoro.data.sync.CollectionSyncRebaselineGate
import com.velnoro.data.sync.SyncedSourcesStore
import com.velnoro.p3.api.sync.CollectionDigestValue
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2

/**
 * Digest-driven steps of a collection sync round: captures the sources queued after a platform
 * sync, compares the server's per-type digests with the local ones and catches up the scopes
 * that differ through [CollectionDigestReconciler].
 */
class CollectionDigestSync(
    private val reconciler: CollectionDigestReconciler,
    private val backupSync: CollectionBackupSync,
    private val syncMeta: SyncMetaDao,
    private val prefs: PreferencesRepository,
    private val logger: Logger2,
    private val savedFilterReconciler: SavedFilterReconciler,
    private val rebaselineGate: CollectionSyncRebaselineGate?,
    private val collectionSyncer: CollectionSyncer,
    private val syncedSources: SyncedSourcesStore,
) {
    /** What a digest catch-up changed, and whether the walk covered every mismatched scope. */
    class CatchUpResult(private val outcome: CollectionDigestReconciler.Outcome) {
        fun appliedCount(): Int = outcome.applied + outcome.adopted + outcome.recaptured

        fun removedCount(): Int = outcome.phantomsDropped

        fun isConsistent(): Boolean = outcome.differences.complete && !outcome.differences.headMoved
    }

    /**
     * Captures the sources that platform syncs queued for collection sync. Stops early when
     * [shouldYield] answers true; returns how many sources were captured.
     */
    suspend fun captureMarkedRows(
        honorRebaselineGate: Boolean = true,
        shouldYield: () -> Boolean = { false },
    ): Int {
        if (honorRebaselineGate && rebaselineGate?.shouldWait() == true) return 0
        var captured = 0
        for (sourceId in syncedSources.readAwaitingRemovals()) {
            if (shouldYield()) break
            collectionSyncer.captureInstanceById(sourceId)
            syncedSources.removeSourceAwaitingRemoval(sourceId)
            captured++
        }
        return captured
    }

    /**
     * Walks the scopes whose digests differ from [digests] and applies the differences, inside
     * [runLocked]. Null when nothing differs.
     */
    suspend fun catchUp(
        digests: Map<String, CollectionDigestValue>,
        runLocked: suspend (suspend () -> Unit) -> Unit,
    ): CatchUpResult? {
        val scopes = reconciler.findMismatchedScopes(digests)
        if (scopes.isEmpty()) return null
        var result: CatchUpResult? = null
        runLocked {
            val differences = reconciler.reconcileScopes(scopes)
            result = CatchUpResult(reconciler.reconcileDiff(differences))
        }
        logger.info(TAG) { "digest catch-up over ${scopes.size} scope(s): consistent=${result?.isConsistent()}" }
        return result
    }

    suspend fun digestsMatch(serverDigests: Map<String, CollectionDigestValue>): Boolean =
        reconciler.findMismatchedScopes(serverDigests).isEmpty()

    /** After a full round ([isPath]) the saved filters the server lacks are captured again. */
    suspend fun afterSync(isPath: Boolean) {
        if (!isPath) return
        savedFilterReconciler.reconcileSavedFilters()
    }

    /** True when nothing queued or held back is left for collection sync to send. */
    suspend fun shouldRun(): Boolean =
        rebaselineGate?.shouldWait() != true && syncedSources.readAwaitingRemovals().isEmpty()

    private companion object {
        const val TAG = "CollectionDigestSync"
    }
}
