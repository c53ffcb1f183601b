package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import kotlinx.serialization.Serializable

/**
 * One platform's view of a single tag.
 */
@Serializable
data class TagSnapshot(
    val source: Source,
    val tagIdAtSource: String,
    val items: List<SnapshotItem>,
    val tagName: String? = null,
    val platformVersionId: String? = null,
    val combinedWrite: List<SnapshotItem>? = null,
)
