package com.velnoro.app.domain.sync

object SnapshotDiffer {

    /**
     * Throws on an empty list; every caller checks isNotEmpty first.
     */
    private fun <T> MutableList<T>.popFirst(): T = removeAt(0)

    /**
     * Classifies the per-item differences between two snapshots of the same playlist.
     *
     * Occurrences of each `effectiveId` are paired across the two snapshots: first by identical
     * `addedAt` instants, then the remainder in index order. Paired occurrences are survivors
     * (before index to after index); the unpaired rest are reported as removed (before side) or
     * added (after side).
     *
     * Use this (rather than [diff]) when you need the survivor mapping itself.
     */
    fun classifyItems(before: TagSnapshot, after: TagSnapshot): SnapshotItemClassification {
        val beforeItems = before.items
        val afterItems = after.items
        // groupBy keeps encounter order, so each id's list is in ascending index order.
        val beforeById = beforeItems.withIndex().groupBy(
            keySelector = { it.value.effectiveId },
            valueTransform = { it.index to it.value }
        ).mapValues { it.value.toMutableList() }
        val afterById = afterItems.withIndex().groupBy(
            keySelector = { it.value.effectiveId },
            valueTransform = { it.index to it.value }
        ).mapValues { it.value.toMutableList() }

        val survivorMap = mutableMapOf<Int, Int>()
        val removed = mutableSetOf<Int>()
        val added = mutableSetOf<Int>()
        for (effectiveId in (beforeById.keys + afterById.keys).distinct()) {
            // An id present on one side only gets an empty queue here, so all its occurrences end
            // up removed or added.
            val beforeQueue = beforeById[effectiveId] ?: mutableListOf()
            val afterQueue = afterById[effectiveId] ?: mutableListOf()
            // Pair by identical addedAt instant first; occurrences of one id sharing an exact
            // instant are interchangeable. Paired occurrences are consumed from their groups.
            val beforeByTs = beforeQueue.groupBy { it.second.addedAt?.toEpochMilliseconds() }
                .mapValues { it.value.toMutableList() }.toMutableMap()
            val afterByTs = afterQueue.groupBy { it.second.addedAt?.toEpochMilliseconds() }
                .mapValues { it.value.toMutableList() }.toMutableMap()
            // A missing addedAt is a key too: occurrences without one pair with each other here.
            // Groups are emptied in place, so the leftovers below hold only unpaired entries.
            for (ts in afterByTs.keys) {
                val afterGroup = afterByTs[ts]!!
                val beforeGroup = beforeByTs[ts] ?: continue
                while (afterGroup.isNotEmpty() && beforeGroup.isNotEmpty()) {
                    val afterIndex = afterGroup.popFirst().first
                    survivorMap[beforeGroup.popFirst().first] = afterIndex
                }
            }
            // Pair what is left in index order; anything still unpaired was removed or added.
            val beforeLeftover = beforeByTs.values.flatten()
                .sortedBy { it.first }.toMutableList()
            val afterLeftover = afterByTs.values.flatten()
                .sortedBy { it.first }.toMutableList()
            // Example: before [a, a] and after [a] with no matching instant pairs before 0 with
            // after 0, and before 1 is removed.
            while (beforeLeftover.isNotEmpty() && afterLeftover.isNotEmpty()) {
                survivorMap[beforeLeftover.popFirst().first] = afterLeftover.popFirst().first
            }
            for (pair in beforeLeftover) removed.add(pair.first)
            for (pair in afterLeftover) added.add(pair.first)
        }
        // Every before index lands in exactly one of survivorMap keys or removed; every after
        // index lands in exactly one of survivorMap values or added.
        return SnapshotItemClassification(survivorMap, removed, added)
    }

    /**
     * Diffs two snapshots into a [SyncChange.Modification] of added, removed and (optionally)
     * moved items. Each removed or added item is anchored to the next kept item after it, named
     * by that item's `effectiveId` and occurrence.
     *
     * Survivor-paired items (the same `effectiveId` carried across the two snapshots) contribute
     * to neither the added nor the removed list. The optional `Move`s are derived from survivor
     * pairs whose order changed.
     */
    fun diff(before: TagSnapshot, after: TagSnapshot, includeMoves: Boolean = true): SyncChange.Modification {
        val beforeItems = before.items
        val afterItems = after.items
        val classification = classifyItems(before, after)
        val survivorMap = classification.survivorMap
        val removedSet = classification.removedFromIndices.toMutableSet()
        val addedSet = classification.addedToIndices.toMutableSet()

        // nextKeptIndex[i] = index of the earliest survivor-paired item with a higher index (-1 if none).
        val nextKeptBefore = IntArray(beforeItems.size)
        // Reverse scan: with removed {1, 2} among four items, indices 0, 1 and 2 get 3, and index
        // 3 gets -1.
        var next = -1
        for (i in beforeItems.indices.reversed()) {
            nextKeptBefore[i] = next
            if (i !in removedSet) next = i
        }
        val beforeIndicesById = HashMap<String, MutableList<Int>>()
        for ((i, item) in beforeItems.withIndex()) {
            beforeIndicesById.getOrPut(item.effectiveId) { mutableListOf() }.add(i)
        }

        // removedItems, in descending index order.
        val removedDescending = removedSet.sortedDescending()
        val removedItems = ArrayList<PlaylistItemChange.Remove>(removedDescending.size)
        // Going from the highest index down, each removal leaves every lower removedFromIndex
        // unchanged.
        for (i in removedDescending) {
            val item = beforeItems[i]
            val anchorIdx = nextKeptBefore[i]
            val anchor = if (anchorIdx >= 0) beforeItems[anchorIdx] else null
            val anchorId = anchor?.effectiveId
            // Counts every before-snapshot occurrence of anchorId at an index no greater than i,
            // removed occurrences included.
            val occ = if (anchorId != null) countEarlierIndices(beforeIndicesById, anchorId, i) else 0
            removedItems.add(
                PlaylistItemChange.Remove(
                    idAtSource = item.effectiveId,
                    beforeIdAtSource = anchorId,
                    beforeIdOccurrence = occ,
                    playlistItemIdAtSource = item.playlistItemIdAtSource,
                    baseIndex = i,
                )
            )
        }

        // addedItems, ascending position. Maps each kept after-snapshot index back to the
        // before-snapshot index it survives from.
        val survivorByAfterIndex = HashMap<Int, Int>(survivorMap.size * 2)
        // Inverse of survivorMap. Its values are distinct after indices, so no entry is
        // overwritten.
        for ((b, a) in survivorMap) survivorByAfterIndex[a] = b

        // Same reverse scan as nextKeptBefore, with added items skipped instead of removed ones.
        val nextKeptAfter = IntArray(afterItems.size)
        next = -1
        for (i in afterItems.indices.reversed()) {
            nextKeptAfter[i] = next
            if (i !in addedSet) next = i
        }
        // afterOccurrence of a kept item = number of earlier kept items with the same id, counted
        // over the kept items only, not the raw after-snapshot order.
        val afterKeptOccurrence = IntArray(afterItems.size)
        run {
            val seen = HashMap<String, Int>()
            for (i in afterItems.indices) {
                if (i in addedSet) continue
                val id = afterItems[i].effectiveId
                val n = seen[id] ?: 0
                afterKeptOccurrence[i] = n
                seen[id] = n + 1
            }
        }
        val addedItems = ArrayList<PlaylistItemChange.Add>()
        val keptPerName = HashMap<String, Int>()
        for (i in afterItems.indices) {
            val item = afterItems[i]
            // kept is the number of earlier after-snapshot items with this id, added ones
            // included. It is read before index i itself is counted.
            val kept = keptPerName[item.effectiveId] ?: 0
            keptPerName[item.effectiveId] = kept + 1
            if (i !in addedSet) continue
            // A non-added after item is always a survivor, so beforeBaseIndex is non-null
            // whenever the anchor is.
            val anchorIdx = nextKeptAfter[i]
            val anchor = if (anchorIdx >= 0) afterItems[anchorIdx] else null
            addedItems.add(
                PlaylistItemChange.Add(
                    idAtSource = item.effectiveId,
                    idOccurrence = kept,
                    beforeIdAtSource = anchor?.effectiveId,
                    beforeIdOccurrence = if (anchor != null) afterKeptOccurrence[anchorIdx] else 0,
                    addedAt = item.addedAt,
                    playlistItemIdAtSource = item.playlistItemIdAtSource,
                    beforeBaseIndex = if (anchor != null) survivorByAfterIndex[anchorIdx] else null,
                )
            )
        }

        val moves = if (includeMoves) findMoves(beforeItems, survivorMap) else emptyList()
        return SyncChange.Modification(addedItems, removedItems, moves)
    }

    /**
     * Translates surviving items whose relative order changed into ordered `Move`s, replayed on a
     * working copy of the survivors in old-source order: held survivors are the longest
     * increasing subsequence of the incoming ordering, and each non-held survivor moves to just
     * before the next held survivor that follows it in the incoming ordering. Anchors are resolved
     * against the working sequence, i.e. the state after the earlier moves.
     */
    private fun findMoves(
        beforeItems: List<SnapshotItem>,
        survivorMap: Map<Int, Int>,
    ): List<PlaylistItemChange.Move> {
        if (survivorMap.isEmpty()) return emptyList()
        // Build index-based incoming ordering, source order, and held set from the survivor map.
        val sourceOrder = survivorMap.keys.sorted().toMutableList() // source indices in old-snapshot source order
        val byTarget = survivorMap.entries.sortedBy { it.value }   // incoming ordering
        val targetNumbers = ArrayList<Int>(byTarget.size)
        // Example: survivorMap {0→2, 1→0, 2→1} gives targetNumbers [1, 2, 0].
        for (e in byTarget) targetNumbers.add(e.key) // source indices in incoming (target) order

        // In that example {1, 2} is held and keeps its relative order. Only 0 moves, and it is
        // appended because no held item follows it in targetNumbers.
        val heldIndices = longestIncreasingIndices(targetNumbers) // held survivors, as source indices
        val moves = ArrayList<PlaylistItemChange.Move>()
        val targetSize = targetNumbers.size
        for (ti in targetNumbers.indices) {
            val moverIndex = targetNumbers[ti]
            val currentPos = sourceOrder.indexOf(moverIndex)
            if (moverIndex in heldIndices || currentPos == -1) continue

            val item = beforeItems[moverIndex]
            // Count occurrences of this effectiveId in the working order before the mover's
            // current position, before the move alters that order.
            var preceding = 0
            // The mover itself is not counted in preceding.
            for (i in 0 until currentPos) {
                if (beforeItems[sourceOrder[i]].effectiveId == item.effectiveId) preceding++
            }
            sourceOrder.removeAt(currentPos)

            // Anchor = the next held survivor after this mover in incoming order; the mover lands
            // before that survivor's current location. Without one, the mover goes last.
            var afterMoverIndex: Int? = null
            for (tj in ti + 1 until targetSize) {
                if (targetNumbers[tj] in heldIndices) {
                    afterMoverIndex = targetNumbers[tj]
                    break
                }
            }
            val afterItemName = afterMoverIndex?.let { beforeItems[it].effectiveId }
            // Defaulting to the size after removal appends the mover.
            var anchorAbsolutePositionBeforeRemoval = sourceOrder.size
            var afterOccurrence = 0
            if (afterMoverIndex != null) {
                // This position is found after the mover was removed, so it is a valid insert
                // index into the shortened list.
                val heldPos = sourceOrder.indexOf(afterMoverIndex)
                if (heldPos != -1) {
                    anchorAbsolutePositionBeforeRemoval = heldPos
                    if (afterItemName != null) {
                        for (i in 0 until heldPos) {
                            if (beforeItems[sourceOrder[i]].effectiveId == afterItemName) afterOccurrence++
                        }
                    }
                }
            }
            sourceOrder.add(anchorAbsolutePositionBeforeRemoval, moverIndex)
            // targetIndex is the anchor's before-snapshot index, not an after-snapshot index.
            moves.add(PlaylistItemChange.Move(item.effectiveId, preceding, afterItemName, afterOccurrence, baseIndex = moverIndex, beforeBaseIndex = afterMoverIndex))
        }
        return moves
    }

    /** Longest strictly increasing subsequence of [seq]; returns the set of held values. */
    private fun longestIncreasingIndices(seq: List<Int>): Set<Int> {
        if (seq.isEmpty()) return emptySet()
        val tailIndex = mutableListOf<Int>()
        val prev = IntArray(seq.size) { -1 }
        for (i in seq.indices) {
            val v = seq[i]
            var lo = 0
            var hi = tailIndex.size
            while (lo < hi) {
                val mid = (lo + hi) / 2
                // tailIndex[k] is the position in seq of the smallest tail of any increasing run
                // of length k + 1. A lower-bound search keeps the run strictly increasing.
                if (seq[tailIndex[mid]] < v) lo = mid + 1 else hi = mid
            }
            if (lo < tailIndex.size) tailIndex[lo] = i else tailIndex += i
            if (lo > 0) prev[i] = tailIndex[lo - 1]
        }
        val antichain = HashSet<Int>()
        var k = tailIndex.lastOrNull() ?: return emptySet()
        while (k != -1) {
            // Walks back from the last tail through prev and collects values, not positions.
            // Example: [1, 2, 0] yields {1, 2}.
            antichain += seq[k]
            k = prev[k]
        }
        return antichain
    }

    /** Number of recorded indices of [id] that are at most [limit] (binary search over the ascending list). */
    private fun countEarlierIndices(indicesById: HashMap<String, MutableList<Int>>, id: String, limit: Int): Int {
        // Requires an ascending list, which the in-order build in diff provides.
        val list = indicesById[id] ?: return 0
        var lo = 0
        var hi = list.size
        while (lo < hi) {
            // ushr 1 keeps the midpoint correct even if lo + hi overflows Int. The result is an
            // upper bound: list [2, 5, 9] with limit 5 returns 2.
            val mid = (lo + hi) ushr 1
            if (list[mid] <= limit) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /**
     * survivorMap maps each surviving before index to its after index.
     */
    data class SnapshotItemClassification(
        val survivorMap: Map<Int, Int>,
        val removedFromIndices: Set<Int>,
        val addedToIndices: Set<Int>,
    )
}
