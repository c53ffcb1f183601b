package com.velnoro.domain.sharedplaylist

/**
 * Pure diff utilities for the shared-list feature.
 */
internal object ListDiffer {

    /**
     * Keys of the elements that must be moved to bring [current] into the order of [target].
     *
     * Both sides are treated as lists of `(value, occurrenceIndex)` pairs so duplicates are told
     * apart. The pairs present on both sides are taken in [target] order, and those outside one
     * longest run that [current] already holds in the same relative order are reported.
     */
    fun <K> diffElements(current: List<K>, target: List<K>): Set<K> {
        // Pair each element with its occurrence index so duplicates are matched occurrence by occurrence.
        val currentOcc = current.withOccurrenceIndex()
        val targetOcc = target.withOccurrenceIndex()
        val currentIndexOf = currentOcc.withIndex().associate { (index, occ) -> occ to index }
        val common = targetOcc.filter { it in currentIndexOf }
        val ranks = common.map { currentIndexOf.getValue(it) }
        // Ranks are distinct current positions, so a longest increasing run is a largest set
        // already in target order. E.g. current [a, b, c], target [c, a, b]: ranks [2, 0, 1], a
        // and b kept, c reported.
        val keep = longestIncreasingSubsequence(ranks).map { common[it] }.toSet()
        // Reduced to plain values, so a duplicated value is reported once if any of its
        // occurrences is out of order.
        return common.filterNot { it in keep }.mapTo(mutableSetOf()) { it.first }
    }

    /** Tags each element with how many times it has already appeared, making duplicates distinct. */
    private fun <K> List<K>.withOccurrenceIndex(): List<Pair<K, Int>> {
        val seen = mutableMapOf<K, Int>()
        return map { key ->
            val occurrence = seen[key] ?: 0
            seen.put(key, occurrence + 1)
            key to occurrence
        }
    }

    /**
     * Indices into [values] of one longest strictly-increasing subsequence, in increasing order.
     * Patience sorting with predecessor pointers, O(n log n). The elements outside it are the ones
     * reported by [diffElements].
     */
    private fun longestIncreasingSubsequence(values: List<Int>): List<Int> {
        // Needed because tails.last() below throws on an empty list.
        if (values.isEmpty()) return emptyList()
        // tails[k] is an index into values; tails.map { values[it] } is strictly increasing
        val tails = mutableListOf<Int>()
        val predecessor = IntArray(values.size) { -1 }
        for (i in values.indices) {
            val value = values[i]
            // binary search for the first tail whose value is >= value
            var lo = 0
            var hi = tails.size
            while (lo < hi) {
                val mid = (lo + hi) / 2
                if (values[tails[mid]] < value) lo = mid + 1 else hi = mid
            }
            // Records the tail one level below, so the chain can still be walked back after tails
            // entries are replaced.
            if (lo > 0) predecessor[i] = tails[lo - 1]
            if (lo == tails.size) tails.add(i) else tails[lo] = i
        }
        // The last tail ends a longest run; following predecessors yields it back to front.
        var cursor = tails.last()
        val result = ArrayDeque<Int>()
        while (cursor >= 0) {
            result.addFirst(cursor)
            cursor = predecessor[cursor]
        }
        return result.toList()
    }
}
