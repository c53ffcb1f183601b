/*
 * Data holder for source items, newest first, with optional upload times, new-since-sync flags and
 * optional floor and ceiling instants.
 */
package com.velnoro.app.domain.sync

import kotlin.time.Instant

data class EstimatedAddedAtList(
    val itemsNewestFirst: List<Item>,
    val floor: Instant? = null,
    val ceiling: Instant? = null,
) {
    data class Item(
        val idAtSource: String,
        val uploadedAt: Instant?,
        val isNewSinceLastSync: Boolean,
    )
}
