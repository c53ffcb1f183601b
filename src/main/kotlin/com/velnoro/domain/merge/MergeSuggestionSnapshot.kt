package com.velnoro.domain.merge

/** A pending merge suggestion: the two tracks and their score. */
data class MergeSuggestionSnapshot(
    val id: Long,
    val trackIdA: Long,
    val trackIdB: Long,
    val score: Double,
)
