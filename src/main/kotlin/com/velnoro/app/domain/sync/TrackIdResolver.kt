/*
 * Maps snapshot items to local track ids, trying cheap local forms before asking the repository.
 * It also finds one longest strictly increasing subsequence of a list of ints, returned as
 * indices.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TrackRepository

object TrackIdResolver {
    suspend fun resolveTrackId(
        trackRepository: TrackRepository,
        source: Source,
        item: SnapshotItem
    ): Long? {
        // The stored trackId wins; next, a "~" prefix is parsed directly, so "~12" gives 12 and
        // "~x" gives null without any repository lookup.
        if (item.trackId != null) return item.trackId
        if (item.idAtSource.startsWith("~")) {
            return item.idAtSource.removePrefix("~").toLongOrNull()
        }
        if (item.idAtSource.isBlank()) return null
        // For Tangle, a numeric id is taken as the track id; a non-numeric id falls through to the
        // repository.
        if (source is Source.Tangle) {
            item.idAtSource.toLongOrNull()?.let { return it }
        }
        return trackRepository.findTrackIdBySource(source, item.idAtSource)
    }

    /** Returns the indices of one longest strictly increasing subsequence of [values]. */
    fun longestIncreasingSubsequence(values: List<Int>): List<Int> {
        // tails[k] holds the index of the smallest ending value among increasing runs of length
        // k+1, and previous links each index to its predecessor.
        val tails = mutableListOf<Int>()
        val previous = IntArray(values.size) { -1 }

        values.forEachIndexed { index, value ->
            var left = 0
            var right = tails.size
            // The search finds the first tail whose value is not below value, so an equal value
            // replaces that tail instead of extending the run, which keeps the result strict.
            while (left < right) {
                val mid = (left + right) / 2
                if (values[tails[mid]] < value) {
                    left = mid + 1
                } else {
                    right = mid
                }
            }

            if (left > 0) {
                previous[index] = tails[left - 1]
            }

            if (left == tails.size) {
                tails.add(index)
            } else {
                tails[left] = index
            }
        }

        val result = ArrayDeque<Int>()
        // For [3, 1, 2] the tails end as indices [1, 2] with previous[2] = 1, so the walk back
        // yields [1, 2]; an empty input yields an empty list.
        var cursor = tails.lastOrNull() ?: -1
        while (cursor >= 0) {
            result.addFirst(cursor)
            cursor = previous[cursor]
        }
        return result
    }
}
