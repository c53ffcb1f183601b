package com.velnoro.domain.sync.collection

/**
 * Snapshot of an open collection sync job: rows done so far, the estimated
 * remaining rows (null when unknown), whether the job counts as large and
 * whether rows are still being received.
 */
data class CollectionSyncJobProgress(
    /** Generation of the job this snapshot belongs to. */
    val id: Long,
    val done: Long,
    val remaining: Long?,
    val isLarge: Boolean,
    val receiving: Boolean,
)
