/*
 * A batch handler whose applyBatch ignores both numbers and does nothing.
 */
package com.velnoro.domain.sync.collection

object NoOpStep : CollectionBatchHandler {
    override suspend fun applyBatch(first: Int, second: Int) = Unit
}
