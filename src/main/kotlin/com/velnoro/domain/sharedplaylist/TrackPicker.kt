package com.velnoro.domain.sharedplaylist

internal object TrackPicker {

    /**
     * Picks one position in [localTrackIds] for each distinct track.
     *
     * Tracks that occur once keep their position. For a duplicated track the two lists are aligned
     * by a longest common subsequence: a single unaligned local copy is picked when the remote side
     * also has an unaligned copy; otherwise the local copy aligned to the remote occurrence numbered
     * by [originalIndices]; otherwise the local occurrence at that number, capped to the last one.
     *
     * [Pick.order] lists the tracks by picked position; [Pick.occurrence] maps each duplicated track
     * to the occurrence index picked. When no track is duplicated, [localTrackIds] is returned as is.
     */
    fun pickTracks(
        localTrackIds: List<Long>,
        remoteTrackIds: List<Long>,
        originalIndices: Map<Long, Int>,
    ): Pick {
        val localByItem = localTrackIds.withIndex()
            .groupBy({ it.value }, { it.index })
        // With every track distinct, the order is localTrackIds unchanged and no occurrence is
        // recorded.
        if (localByItem.values.all { it.size == 1 }) return Pick(localTrackIds, emptyMap())

        val remoteByItem = remoteTrackIds.withIndex()
            .groupBy({ it.value }, { it.index })
        // Remote is passed as ring and local as spine, so localMatch is indexed by local position
        // and yields remote ones, and remoteMatch the reverse.
        val (localMatch, remoteMatch) = matchLcs(remoteTrackIds, localTrackIds)

        val picks = hashMapOf<Long, Int>()
        val originalPick = hashMapOf<Long, Int>()
        for ((item, localIndices) in localByItem) {
            if (localIndices.size == 1) {
                picks[item] = localIndices.single()
                continue
            }
            val remoteIndices = remoteByItem[item] ?: emptyList()
            val localUnmatched = localIndices.filter { localMatch[it] < 0 }
            val remoteUnmatched = remoteIndices.filter { remoteMatch[it] < 0 }
            // A track absent from originalIndices defaults to its first occurrence.
            val origIndex = originalIndices[item] ?: 0
            // Null when the remote side has no occurrence at origIndex or that occurrence is
            // unaligned.
            val remoteMatchedNew = remoteIndices.getOrNull(origIndex)?.takeIf { remoteMatch[it] >= 0 }
            val pick = when {
                // Exactly one unaligned local copy while the remote side has an unaligned copy too.
                localUnmatched.size == 1 && remoteUnmatched.isNotEmpty() -> localUnmatched.single()
                // The remote occurrence at origIndex is aligned: take its local counterpart.
                remoteMatchedNew != null -> remoteMatch[remoteMatchedNew]
                // Fallback: the local occurrence at origIndex, capped to the last one.
                else -> localIndices[origIndex.coerceAtMost(localIndices.size - 1)]
            }
            picks[item] = pick
            // Every branch picks one of localIndices, since aligned pairs hold equal tracks, so
            // this index is never -1.
            originalPick[item] = localIndices.indexOf(pick)
        }

        // Picked positions are distinct local indices, so there are no ties. E.g. local [a, b, a]
        // with the second a picked gives [b, a].
        val order = picks.entries.sortedWith { a, b -> a.value.compareTo(b.value) }.map { it.key }
        return Pick(order, originalPick)
    }

    /** Picked order of tracks and, for each duplicated track, the index of the occurrence picked. */
    data class Pick(val order: List<Long>, val occurrence: Map<Long, Int>)

    /**
     * Aligns [ring] and [spine] by a longest common subsequence. The first array gives, for each
     * spine index, the aligned ring index; the second, for each ring index, the aligned spine index;
     * -1 where unaligned.
     */
    private fun matchLcs(ring: List<Long>, spine: List<Long>): Pair<IntArray, IntArray> {
        val spineForRing = IntArray(spine.size) { -1 }
        val ringForSpine = IntArray(ring.size) { -1 }
        /**
         * Caps the table at four million cells; the product is taken as Long so it cannot overflow
         * Int.
         */
        if (ring.isEmpty() || spine.isEmpty() || ring.size.toLong() * spine.size > 2_000L * 2_000L) {
            // Empty or too large for the table: everything stays unaligned.
            return spineForRing to ringForSpine
        }
        // Standard LCS table so the traceback can recover matched ring indices.
        val table = IntArray((ring.size + 1) * (spine.size + 1))
        fun at(row: Int, col: Int) = row * (spine.size + 1) + col
        /**
         * Filled from the end: table[at(r, s)] is the LCS length of ring from r and spine from s.
         * The extra last row and column stay zero.
         */
        for (ringIndex in ring.indices.reversed()) {
            for (spineIndex in spine.indices.reversed()) {
                table[at(ringIndex, spineIndex)] = if (ring[ringIndex] == spine[spineIndex]) {
                    table[at(ringIndex + 1, spineIndex + 1)] + 1
                } else {
                    maxOf(table[at(ringIndex + 1, spineIndex)], table[at(ringIndex, spineIndex + 1)])
                }
            }
        }
        var ringIndex = 0
        var spineIndex = 0
        while (ringIndex < ring.size && spineIndex < spine.size) {
            when {
                // Matching equal heads never shortens the LCS, so they are taken greedily.
                ring[ringIndex] == spine[spineIndex] -> {
                    spineForRing[spineIndex] = ringIndex
                    ringForSpine[ringIndex] = spineIndex
                    ringIndex++
                    spineIndex++
                }
                // On a tie, advance in ring.
                table[at(ringIndex + 1, spineIndex)] >= table[at(ringIndex, spineIndex + 1)] -> ringIndex++
                else -> spineIndex++
            }
        }
        return spineForRing to ringForSpine
    }
}
