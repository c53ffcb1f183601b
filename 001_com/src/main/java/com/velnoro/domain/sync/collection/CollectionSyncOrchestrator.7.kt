package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.EntityRecord
import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.data.sync.CollectionStore
import com.velnoro.data.sync.SyncStore
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.diagnostics.DiagnosticsReporter
import com.velnoro.p3.domain.diagnostics.DiagnosticsSink
import com.velnoro.p3.logging.Logger
import com.velnoro.platform.auth.AuthProvider
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow

class CollectionSyncOrchestrator(
    private val outboxDao: OutboxDao,
    private val syncStore: SyncStore,
    private val collectionStore: CollectionStore,
    private val collectionClient: CollectionClient,
    private val batchWriter: BatchWriter,
    internal val clock: SyncClock,
    private val backoff: SyncBackoff,
    private val preferences: PreferencesRepository,
    private val authProvider: AuthProvider,
    private val clientIdProvider: ClientIdProvider,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
    private val connectivityGate: ConnectivityGate? = null,
    private val config: SyncConfig,
    private val pullSession: PullSession,
    private val diagnosticsSink: DiagnosticsSink? = null,
    private val diagnosticsReporter: DiagnosticsReporter? = null,
    private val syncingStatus: StateFlow<SyncingStatus>,
) {
    private val progressTracker = ProgressTracker(collectionStore, clock, logger, syncStore)

    private var lastCursors: Map<String, Long>? = null
    private var lastCursorsByCollection: Map<String, Map<String, Long>>? = null

    /**
     * Runs one pull session. A positive [startMs] resumes from that cursor; otherwise the
     * session is reset and seeded with the stored per-collection cursors first.
     */
    private suspend fun pull(
        startMs: Long = 0L
    ): PullOutcome {
        val resume = startMs > 0L
        if (!resume) {
            pullSession.reset()
            // With no cached per-collection cursors, the session starts from an empty map.
            pullSession.seed(lastCursorsByCollection ?: emptyMap())
        }
        // Read after any reset and seeding, so a fresh session sees the seeded cursor.
        val lastCursor = progressTracker.lastCursor()
        // The row budget is clamped to 1..2000, and the page size to 1..maxRows, so one page never
        // exceeds the budget. For example, maxRows 5000 with pageSize 0 becomes a budget of 2000
        // and pages of 1.
        val maxRows = config.maxRows().coerceIn(1, 2000)
        val pageSize = config.pageSize().coerceIn(1, maxRows)
        try {
            return coroutineScope {
                progressTracker.drainPages(
                    startMs = startMs,
                    resume = resume,
                    pageSize = pageSize,
                    totalRowBudget = maxRows,
                    lastCursor = lastCursor
                )
            }
        } catch (e: Throwable) {
            // Cancellation is not recorded as a sync failure, but the session is still closed.
            if (e !is CancellationException) {
                pullSession.markFailed()
            }
            finishSession(resume, false)
            throw e
        }
    }

    private suspend fun syncCollections() {
        // A stalled sync skips the scan entirely.
        if (hasStalled()) return

        val local = collectionClient.scan()
        for (issue in local.issues()) {
            logger.warn(TAG) {
                "divergence scan issue: $issue"
            }
        }

        val items = local.items()
        if (local.durationMs() >= 5000L) {
            logger.info(TAG) {
                "slow divergence scan: ${local.durationMs()}ms"
            }
        }
        // An empty scan returns before the health is evaluated and before complete is called.
        if (items.isEmpty()) return

        logger.info(TAG) {
            "repairing ${items.size} collections"
        }

        backoff.evaluateHealth(true)

        // Repairs run in order and stop at the first one that fails or once the sync stalls.
        val repaired = items.withIndex()
            .takeWhile { (index, item) -> !hasStalled() && repairCollection(item, index, items.size) }
            .map { it.value }

        backoff.evaluateHealth(false)

        // Only the repaired prefix is passed on, so items after the first failed repair are left
        // out of completion.
        collectionClient.complete(repaired).forEach { k ->
            logger.warn(TAG) {
                "unresolved after repair: $k"
            }
        }
    }

    private suspend fun repairCollection(item: RepairItem, idx: Int, total: Int): Boolean {
        val key = item.key()
        publishDebugStatus(
            CollectionSyncDebugStatus.Phase.RECONCILING,
            "repairing ${idx + 1}/$total: $key"
        )
        val t0m = Clock.System.now().toEpochMilliseconds()
        // Holds the epoch-millisecond time of the last progress callback, so each log line shows
        // the gap since the previous one.
        var storeNs = t0m
        val progressListener = RepairProgressListener {
            val nowMs = Clock.System.now().toEpochMilliseconds()
            logger.info(TAG) { "repair $key progress after ${nowMs - storeNs}ms (${nowMs - t0m}ms total)" }
            storeNs = nowMs
        }
        // The stall check is handed to the writer so a long repair can stop partway, not only
        // between items.
        val didRepair = batchWriter.repair(item, progressListener) { hasStalled() }
        val elapsedMs = Clock.System.now().toEpochMilliseconds() - t0m
        logger.info(TAG) { "repair $key -> $didRepair in ${elapsedMs}ms" }
        return didRepair
    }

    /**
     * Returns the number of records in [list] written by other devices (a writerDeviceId
     * that is not the local device's).
     */
    private fun countForeignRecords(list: List<EntityRecord>): Int {
        val localDevice = clientIdProvider.deviceId()
        return list.count { elem -> elem.writerDeviceId != localDevice }
    }

    private companion object {
        private const val TAG = "CollectionSyncOrchestrator"
    }
}
