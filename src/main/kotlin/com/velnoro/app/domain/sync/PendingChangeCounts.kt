package com.velnoro.app.domain.sync

/**
 * Pending change counts of a sync.
 *
 * [total] is how many operations are pending and [byTag] is their per-tag
 * breakdown. [settled] and [known] are status flags of the counting, and
 * [countedTags] holds the tags that were counted.
 */
data class PendingChangeCounts(
    val total: Int,
    val byTag: Map<String, Int>,
    val settled: Boolean,
    val known: Boolean,
    val countedTags: Set<String>,
)
