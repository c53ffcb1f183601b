package com.velnoro.domain.sync.collection

/**
 * Applies one batch covering the index range `[fromIndex, toIndex)`.
 * Failure propagates as an exception.
 */
fun interface CollectionBatchHandler {
    /**
     * toIndex is exclusive, so fromIndex equal to toIndex is an empty range.
     */
    suspend fun applyBatch(
        fromIndex: Int,
        toIndex: Int,
    )
}
