package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.CollectionCoverageResponse

interface CollectionSyncStore {
  /**
   * Nullable, so callers must handle the case where no coverage response exists.
   */
  suspend fun getCoverage(): CollectionCoverageResponse?
  suspend fun getServerSeqs(): Map<String, Long>?
  suspend fun getLatestSeq(): Long?
  /**
   * Not suspending, like setCursorMs and setRetryCount, so it can be called outside a coroutine.
   */
  fun getCursorMs(): Long
  suspend fun needsHeal(): Boolean
  suspend fun isCoverageComplete(): Boolean
  suspend fun resetCoverage()
  suspend fun markApplied(syncKey: String, value: Long? = null)
  suspend fun hasMore(): Boolean

  suspend fun <T> runWithLock(syncKey: String, block: suspend () -> T): T

  fun setCursorMs(value: Long)
  fun setRetryCount(value: Int)
}
