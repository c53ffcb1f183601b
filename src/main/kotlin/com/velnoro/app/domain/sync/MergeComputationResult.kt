package com.velnoro.app.domain.sync

/**
 * Result of merge computation containing the merge result and the recorded
 * changes on each side.
 */
data class MergeComputationResult(
    val mergeResult: MergeResult,
    val tangleChanges: SyncChange.Modification?,
    val platformChanges: SyncChange.Modification?
)
