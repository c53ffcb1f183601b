package com.velnoro.domain.sharedplaylist

/**
 * A change to one shared list: [listKey] identifies the list and [trackIds] is its track membership.
 */
data class SharedListChange(
    val listKey: String,
    val trackIds: Set<Long>,
)
