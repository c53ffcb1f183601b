package com.velnoro.domain.sync.review

import com.velnoro.app.domain.sync.SyncChange

/**
 * Result of filtering tag-side and platform-side changes, split into the
 * non-held subsets and the held-back entries.
 */
data class FilteredChanges(
    /** Non-held subset of the tag-side diff. */
    val tangle: SyncChange.Modification,
    /** Non-held subset of the platform-side diff. */
    val platform: SyncChange.Modification,
    /** Held-back entries. */
    val held: HeldChanges,
)
