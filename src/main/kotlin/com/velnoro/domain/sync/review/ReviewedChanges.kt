package com.velnoro.domain.sync.review

/**
 * The changes of one review: [trackChanges] holds the reviewed track change keys,
 * [listChanges] the ids of the reviewed lists.
 */
data class ReviewedChanges(
    val trackChanges: Set<SyncChangeKey>,
    val listChanges: Set<String>,
)
