package com.velnoro.domain.sharedplaylist

class RankComparator<T>(
    private val rank: Map<String, Int>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Unresolved ids fall to the tail via MAX_VALUE fallback.
        val ar = (a as SharedPlaylistLocalRow).itemId?.let { rank[it] } ?: Int.MAX_VALUE
        val br = (b as SharedPlaylistLocalRow).itemId?.let { rank[it] } ?: Int.MAX_VALUE
        // Equal ranks, including two unresolved rows, compare as 0, so a stable sort keeps their
        // input order.
        return compareValues(ar, br)
    }
}
