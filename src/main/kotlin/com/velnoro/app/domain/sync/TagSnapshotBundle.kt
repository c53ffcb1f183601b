package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.TagSource

/** A tag's locally built [snapshot] together with the [tagSource] it was built for. */
data class TagSnapshotBundle(
    val snapshot: TagSnapshot,
    val tagSource: TagSource,
)
