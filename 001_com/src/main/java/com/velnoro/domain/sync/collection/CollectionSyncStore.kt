package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.CollectionCoverageResponse

interface CollectionSyncStore {
  /**
   * Nullable, so callers must handle the case where no coverage response exists.
   */
  suspend fun getCoverage(): CollectionCoverageResponse?
  suspend fun getCursors(): Map<String, Long>
  suspend fun getCursor(): Long
  /**
   * Not suspending, like recordTimestamp and recordCount, so it can be called outside a coroutine.
   */
  fun nowMs(): Long
  suspend fun needsHeal(): Boolean
  suspend fun isCoverageComplete(): Boolean
  suspend fun resetCoverage()
  suspend fun report(event: String, value: Long? = null)
  suspend fun hasMore(): Boolean

  suspend fun <T> runWithLock(lockName: String, block: suspend () -> T): T

  fun recordTimestamp(timestampMs: Long)
  fun recordCount(count: Int)
}
