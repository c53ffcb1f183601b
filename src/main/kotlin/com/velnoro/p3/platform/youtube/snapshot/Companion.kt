/*
 * Orders snapshot items by ascending position, using compareValues on the position field.
 */
package com.velnoro.p3.platform.youtube.snapshot

import com.velnoro.app.domain.sync.SnapshotItem

internal class SnapshotItemPositionComparator : Comparator<SnapshotItem> {
    override fun compare(a: SnapshotItem, b: SnapshotItem): Int = compareValues(a.position, b.position)
}
