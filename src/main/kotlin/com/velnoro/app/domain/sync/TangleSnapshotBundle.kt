/*
 * Pairs a TagSnapshot with a TagSource in one value.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.TagSource

data class TangleSnapshotBundle(
    val snapshot: TagSnapshot,
    val tagSource: TagSource,
)
