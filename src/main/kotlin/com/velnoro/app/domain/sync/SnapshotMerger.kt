package com.velnoro.app.domain.sync

/**
 * Applies two [SyncChange.Modification]s to an in-memory [TagSnapshot]. Removed entries are
 * only marked while the changes apply and are dropped at the end, so base indices keep
 * pointing at the snapshot's original entries throughout.
 */
object SnapshotMerger {

    /** [proposed] without, per idAtSource, as many adds as [existing] already holds for it. */
    private fun withoutAlreadyAdded(
        existing: List<PlaylistItemChange.Add>,
        proposed: List<PlaylistItemChange.Add>,
    ): List<PlaylistItemChange.Add> {
        // With no existing adds nothing is dropped, and with no proposed adds there is nothing to
        // drop.
        if (existing.isEmpty() || proposed.isEmpty()) return proposed
        val remaining = existing.groupingBy { it.idAtSource }.eachCount().toMutableMap()
        return proposed.filter { add ->
            val count = remaining[add.idAtSource] ?: 0
            // Each existing add cancels one proposed add: two existing "a" adds and three proposed
            // drop the first two and keep the third.
            if (count > 0) {
                remaining[add.idAtSource] = count - 1
                false
            } else {
                true
            }
        }
    }

    /**
     * Applies [applied] to [snapshot], then [pending] without the adds [applied] already
     * carries, and renumbers the surviving items' base indices.
     */
    fun merge(
        snapshot: TagSnapshot,
        pending: SyncChange.Modification,
        applied: SyncChange.Modification,
        policy: MergePolicy,
    ): TagSnapshot {
        val filtered = pending.copy(adds = withoutAlreadyAdded(applied.adds, pending.adds))
        val entries = snapshot.items.mapIndexedTo(ArrayList<SnapshotEntry>(snapshot.items.size)) { index, item ->
            SnapshotEntry(item, index)
        }
        // A fixed copy of the original order, so base indices still find their entries after
        // inserts shift positions; the entries are shared, so marks made through it show in
        // entries.
        val proposed = entries.toList()
        // Applied goes first so pending anchors and occurrences resolve against the list it
        // already changed.
        applyModification(entries, proposed, applied)
        applyModification(entries, proposed, filtered)
        val kept = entries.filter { !it.selected }
        // Positions in the final order become the new base indices, giving added items their real
        // index.
        return snapshot.copy(items = kept.mapIndexed { index, entry -> entry.item.copy(position = index) })
    }

    /** The entry at [index] in [list], or null when [index] is null or out of range. */
    private fun itemAt(list: List<SnapshotEntry>, index: Int?): SnapshotEntry? =
        if (index != null) list.getOrNull(index) else null

    /**
     * The position of the [occurrence]'th (0-based) not yet removed entry with [id] in [list].
     * Returns [list].size when [id] is null or no such entry exists.
     */
    private fun findNthIndexById(list: List<SnapshotEntry>, id: String?, occurrence: Int): Int {
        if (id == null) return list.size
        var seen = 0
        for ((index, entry) in list.withIndex()) {
            // Removed entries are skipped, so occurrence counts only live matches.
            if (entry.selected || entry.item.effectiveId != id) continue
            if (seen == occurrence) return index
            seen += 1
        }
        return list.size
    }

    /**
     * The last index in `list[0, beforeIndex)` of a not yet removed entry matching [id], or -1
     * when there is none.
     */
    private fun findLastIndexById(list: List<SnapshotEntry>, beforeIndex: Int, id: String): Int {
        return (beforeIndex - 1 downTo 0).firstOrNull { !list[it].selected && list[it].item.effectiveId == id } ?: -1
    }

    /**
     * Where an entry goes when inserted before its anchor: the anchor's current position when
     * [beforeBaseIndex] names an original entry still in [entries], else the position of the
     * `(beforeIdAtSource, beforeIdOccurrence)` entry.
     */
    private fun resolveInsertIndex(
        proposed: List<SnapshotEntry>,
        entries: ArrayList<SnapshotEntry>,
        beforeBaseIndex: Int?,
        beforeIdAtSource: String?,
        beforeIdOccurrence: Int,
    ): Int {
        itemAt(proposed, beforeBaseIndex)?.let { anchor ->
            val anchorIndex = entries.indexOf(anchor)
            // A negative index means the anchor is not in entries, so the id lookup decides.
            if (anchorIndex >= 0) return anchorIndex
        }
        return findNthIndexById(entries, beforeIdAtSource, beforeIdOccurrence)
    }

    /**
     * Marks the entry targeted by [change] as removed: the original entry at its base index if
     * there is one, else the last matching entry (before its anchor, when it has one).
     */
    private fun applyChange(entries: ArrayList<SnapshotEntry>, proposed: List<SnapshotEntry>, change: PlaylistItemChange.Remove) {
        // A base index hits the original entry wherever it now sits.
        val proposedEntry = itemAt(proposed, change.baseIndex)
        if (proposedEntry != null) {
            proposedEntry.selected = true
            return
        }
        val index: Int = if (change.beforeIdAtSource == null) {
            entries.indexOfLast { !it.selected && it.item.effectiveId == change.idAtSource }
        } else {
            val beforeIdx = findNthIndexById(entries, change.beforeIdAtSource, change.beforeIdOccurrence)
            // An anchor that is not found gives size, so the whole list is searched.
            findLastIndexById(entries, beforeIdx, change.idAtSource)
        }
        // No match leaves entries unchanged.
        if (index != -1) {
            entries[index].selected = true
        }
    }

    /** Applies the removes, then the moves, then the adds of [change] to [entries]. */
    private fun applyModification(entries: ArrayList<SnapshotEntry>, proposed: List<SnapshotEntry>, change: SyncChange.Modification) {
        for (remove in change.removes) {
            applyChange(entries, proposed, remove)
        }
        for (move in change.moves) {
            var seen = 0
            val anchor = itemAt(proposed, move.baseIndex)
                ?: entries.firstOrNull {
                    // seen grows only on live matches of the id, so idOccurrence is 0-based among
                    // them.
                    !it.selected && it.item.effectiveId == move.idAtSource && seen++ == move.idOccurrence
                }
                ?: continue
            // Removed first, so the insert index is computed without the moved entry.
            entries.remove(anchor)
            entries.add(
                resolveInsertIndex(proposed, entries, move.beforeBaseIndex, move.beforeIdAtSource, move.beforeIdOccurrence),
                anchor,
            )
        }
        for (add in change.adds) {
            // position 0 is replaced when merge renumbers; null gives the entry no original
            // index.
            val entry = SnapshotEntry(SnapshotItem(idAtSource = add.idAtSource, position = 0, addedAt = add.addedAt), null)
            entries.add(
                resolveInsertIndex(proposed, entries, add.beforeBaseIndex, add.beforeIdAtSource, add.beforeIdOccurrence),
                entry,
            )
        }
    }
}
