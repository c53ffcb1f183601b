package com.velnoro.domain.sync.collection

/**
 * mergeExactDuplicate lists the survivor first and keeps it as primary. mergeExactDuplicates
 * merges pairs in order and counts true results, so empty input gives 0.
 */
interface DuplicateMerger {
  /**
   * Merges the tracks in [trackIds], keeping [primaryTrackId].
   */
  suspend fun mergeForRestore(trackIds: List<Long>, primaryTrackId: Long): Boolean

  /**
   * Merges [duplicateTrackId] into [survivorTrackId] via [mergeForRestore].
   */
  suspend fun mergeExactDuplicate(duplicateTrackId: Long, survivorTrackId: Long): Boolean =
    mergeForRestore(listOf(survivorTrackId, duplicateTrackId), survivorTrackId)

  /** Returns how many of the (duplicate, survivor) [pairs] were merged. */
  suspend fun mergeExactDuplicates(pairs: List<Pair<Long, Long>>): Int =
    pairs.count { (duplicateId, survivorId) -> mergeExactDuplicate(duplicateId, survivorId) }
}
