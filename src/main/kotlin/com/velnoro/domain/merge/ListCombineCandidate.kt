/*
 * One list proposed for combining, with its key and track IDs.
 */
package com.velnoro.domain.merge

data class ListCombineCandidate(
    val key: String,
    val name: String,
    val platform: String,
    val linkGroupId: Long?,
    val trackIds: Set<Long>,
)
