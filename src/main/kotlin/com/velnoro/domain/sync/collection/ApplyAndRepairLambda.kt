/*
 * Applies a record batch inside the engine's write gate, then handles deferred records, settled
 * inbox rows and unblocking outside it, and returns whether anything applied.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.EntityRecord

internal class ApplyAndRepairLambda(
    private val engine: CollectionInboundApplyEngine,
    private val records: List<EntityRecord>,
) {
    suspend fun runSuspend(): Boolean {
        val result = engine.writeGate.runOnBatch(records) {
            ApplyBatchLambda(engine, records).runSuspend()
        }
        engine.upsertDeferredRecords(result.deferred)
        engine.reconcileMetaEntries(result.deferred)
        engine.deleteInboxBySeqs(result.settledSeqs)
        engine.unblockByKeys(result.appliedKeys)
        // Attempt counts are reset only when this batch applied at least one record.
        if (result.appliedAny) {
            engine.inboxDao.resetAttemptsForUnblockedNullBlockers()
        }
        engine.evictOverflow()
        // Flags a stalled apply whenever any actionable blocked row still remains.
        engine.reporter.evaluateHealth(
            hasStalledApply = engine.inboxDao.actionableBlockedCount() > 0
        )
        engine.logDeferred(result.deferred)
        return result.appliedAny
    }
}
