package com.velnoro.p3.platform.rekordbox.sync

import com.velnoro.app.domain.sync.PlaylistItemChange

// Highest base index first; a missing index counts as -1.
class OptionalIndexComparator : Comparator<PlaylistItemChange.Remove> {
    /**
     * Example: base indices 2, null, 5 sort as 5, 2, null.
     */
    override fun compare(
        a: PlaylistItemChange.Remove,
        b: PlaylistItemChange.Remove,
    ): Int {
        val ai = a.baseIndex ?: -1
        val bi = b.baseIndex ?: -1
        // Operands are swapped on purpose, which gives descending order.
        return bi.compareTo(ai)
    }
}
