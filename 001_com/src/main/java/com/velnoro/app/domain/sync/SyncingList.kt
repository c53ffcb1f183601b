package com.velnoro.app.domain.sync

/**
 * Pairs a sourceId with the tagIdAtSource being synced.
 */
internal data class SyncingList(
    val sourceId: Long,
    val tagIdAtSource: String
)
