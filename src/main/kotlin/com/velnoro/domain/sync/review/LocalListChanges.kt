package com.velnoro.domain.sync.review

import com.velnoro.p3.domain.sync.merge.PlaylistMergePreview

/**
 * The reviewed changes for one local list. [tagIdAtSource] identifies the list
 * at the source.
 */
data class LocalListChanges(
    val tagIdAtSource: String,
    val preview: PlaylistMergePreview?,
)
