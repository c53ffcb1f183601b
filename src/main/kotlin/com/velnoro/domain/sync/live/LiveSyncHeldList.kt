package com.velnoro.domain.sync.live

/**
 * A list of a source that is held for review.
 */
data class LiveSyncHeldList(
    val sourceId: Long,
    val tagIdAtSource: String,
    val listName: String,
    val reason: String,
)
