package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.EntityRecord

/**
 * The defaults run blocks directly with no guard or transaction, and isEligible returns false, so
 * implementers override to opt in.
 */
interface RecordApplier {
  /** Applies one [EntityRecord]. */
  suspend fun applyRecord(record: EntityRecord): ApplyOutcome

  /** Runs [block]. The default ignores [guarded]. */
  suspend fun <T> runGuarded(guarded: Boolean, block: suspend () -> T): T =
    block()

  /**
   * Runs [block] for a batch of [entries].
   *
   * The default implementation delegates to [block] without transactional guarantees.
   */
  suspend fun <T> runOnBatch(entries: List<EntityRecord>, block: suspend () -> T): T =
    block()

  /** Default: false. */
  suspend fun isEligible(): Boolean = false
}
