package com.velnoro.p3.domain.sync.merge

import com.velnoro.app.domain.sync.SnapshotItem

/**
 * A single occurrence of a snapshot item, with its row key and [occurrenceIndex].
 */
data class TrackPreviewOccurrence(
    val rowKey: String,
    val item: SnapshotItem,
    val occurrenceIndex: Int,
)
