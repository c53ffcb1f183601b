package com.velnoro.domain.sync.collection

/**
 * Tuning for the inbound apply worker: [maxRetryAttempts] retries,
 * [retryBatchLimit] bounds the recovery queries, [maxInboxRows] bounds the
 * inbox size.
 */
data class CollectionInboundApplyConfig(
    val maxRetryAttempts: Int = 4,
    val retryBatchLimit: Int = 5000,
    val maxInboxRows: Int = 20000,
    /** Max values per chunk of an SQLite IN-clause query. */
    val sqliteInChunkSize: Int = 900,
) {
    /**
     * This empty companion lets callers declare extension members on the config type.
     */
    companion object
}
