/*
 * Bundles a merge's target snapshot, which may be null, with deleted ids and held changes, both
 * empty by default.
 */
package com.velnoro.app.domain.sync

import com.velnoro.domain.sync.review.HeldChanges

data class MergeResult(
    val target: TagSnapshot?,
    val deletedIds: Set<String> = emptySet(),
    val held: HeldChanges = HeldChanges.EMPTY,
)
