package com.velnoro.domain.sync.collection

import com.velnoro.app.domain.sync.LibraryWriteGate
import com.velnoro.p3.platform.sync.collection.CollectionSyncErrors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

/**
 * The reconciler's gated operations ([stage], capturing beside platform syncs, and
 * [commit], uploading beside them), run beside platform syncs while holding the orchestrator's write mutex.
 * Failures other than cancellation are logged and swallowed.
 */
internal class CollectionSyncRunner internal constructor(
    private val orchestrator: CollectionSyncOrchestrator,
) : LibraryWriteGate.WriteOperation {

    /**
     * Captures marked collection rows beside the platform syncs of [sourceIds], logging how many were
     * captured.
     */
    override suspend fun stage(sourceIds: Set<Long>) {
        val completed = sourceIds
        // Holding writeMutex keeps this capture from overlapping other writes that take the same
        // lock. The early return below still releases it.
        orchestrator.writeMutex.withLock {
            try {
                // When the orchestrator is not synced, nothing is captured and nothing is logged.
                if (!orchestrator.isSynced()) return
                val captured = orchestrator.timedPhase(
                    label = "capture beside platform syncs",
                    block = { orchestrator.collectionDigestSync.captureMarkedRows() },
                )
                if (captured > 0) {
                    orchestrator.logger.debug("CollectionSyncOrchestrator") {
                        "Collection sync captured $captured marked row(s) beside platform syncs of $completed"
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still cancels. Only other failures are
                // logged and swallowed.
                throw e
            } catch (e: Throwable) {
                CollectionSyncErrors.logFailure(orchestrator.logger, "CollectionSyncOrchestrator", "capture beside platform syncs", e)
            }
        }
    }

    /**
     * Uploads pending outbox rows beside platform syncs, then reports the sync as queued behind the
     * platform sync.
     */
    override suspend fun commit() {
        orchestrator.writeMutex.withLock {
            try {
                // The upload is skipped when there is nothing to send.
                if (orchestrator.outboxDao.count() == 0) return

                // The push starts again from the configured batch size.
                orchestrator.resetPushBatch()

                val result = orchestrator.pushOutbox()
                orchestrator.refreshStatus(markSyncing = result.pushedAny)
                orchestrator.publishDebugStatus(
                    phase = CollectionSyncDebugStatus.Phase.QUEUED,
                    detail = "waiting for platform sync",
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                CollectionSyncErrors.logFailure(orchestrator.logger, "CollectionSyncOrchestrator", "upload beside platform syncs", e)
            }
        }
    }
}
