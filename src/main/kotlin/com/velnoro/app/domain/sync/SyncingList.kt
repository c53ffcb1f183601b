/*
 * Pairs a numeric source id with a tag's id at that source.
 */
package com.velnoro.app.domain.sync

data class SyncingList(
    val sourceId: Long,
    val tagIdAtSource: String
)
