package com.velnoro.domain.sync.review

import com.velnoro.app.domain.sync.SyncChange
import com.velnoro.p3.domain.sync.review.isEmptyChange

/**
 * Changes held back from applying, with the [HoldReason] recorded per change key.
 */
data class HeldChanges(
    val tangle: SyncChange.Modification = SyncChange.Modification(),
    val platform: SyncChange.Modification = SyncChange.Modification(),
    val reasons: Map<SyncChangeKey, HoldReason> = emptyMap(),
) {
    /**
     * True once both the held tag-side and platform-side diffs are no-ops.
     */
    fun isResolved(): Boolean =
        isEmptyChange(tangle) && isEmptyChange(platform)

    companion object {
        // One shared instance of the all-default value: default-constructed tag-side and
        // platform-side diffs with no hold reasons recorded.
        val EMPTY = HeldChanges()
    }
}
