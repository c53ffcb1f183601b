package com.velnoro.domain.sync.collection

/**
 * Tuning knobs for the collection sync set reconciler.
 */
data class SyncLimits(
    /** Page size for keys-only list pulls. */
    val keysPageSize: Int = 2000,
    /** Fetch chunk size. */
    val fetchBatchSize: Int = 2000,
    /** Per-cycle cap on keys to verify. */
    val maxKeysToVerifyPerCycle: Int = 1000,
) {
    /**
     * Logs label this as CollectionSyncSetReconcilerConfig, so search logs by that name, not
     * SyncLimits.
     */
    override fun toString(): String =
        "CollectionSyncSetReconcilerConfig(keysPageSize=$keysPageSize, fetchBatchSize=$fetchBatchSize" +
            ", maxKeysToVerifyPerCycle=$maxKeysToVerifyPerCycle)"
}
