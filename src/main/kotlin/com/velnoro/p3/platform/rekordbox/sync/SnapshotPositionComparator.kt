/*
 * Orders snapshot items by ascending position, using the position type's natural ordering.
 */
package com.velnoro.p3.platform.rekordbox.sync

import com.velnoro.app.domain.sync.SnapshotItem

class SnapshotPositionComparator : Comparator<SnapshotItem> {
    override fun compare(a: SnapshotItem, b: SnapshotItem): Int = a.position.compareTo(b.position)
}
