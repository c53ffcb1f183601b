package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.EntityRecord

/**
 * Holds the engine and records so applyEntityRecords can run as runOnBatch's block.
 */
internal class ApplyBatchLambda(
    private val engine: CollectionInboundApplyEngine,
    private val records: List<EntityRecord>,
) {
    suspend fun runSuspend(): CollectionInboundApplyEngine.ApplyRetryResult {
        return engine.applyEntityRecords(records)
    }
}
