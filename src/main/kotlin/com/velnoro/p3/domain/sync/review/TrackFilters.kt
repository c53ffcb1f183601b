package com.velnoro.p3.domain.sync.review

import com.velnoro.app.domain.sync.PlaylistItemChange
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.app.domain.sync.SyncChange
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.domain.sync.review.HoldReason
import com.velnoro.domain.sync.review.ListWriteSupport
import com.velnoro.domain.sync.review.SyncChangeKey
import com.velnoro.domain.sync.review.SyncChangeKind
import com.velnoro.domain.sync.review.SyncChangeSide

/**
 * For each id, the number of adds that both lists share (the smaller of the
 * two counts). Ids that do not appear in both lists are left out.
 */
internal fun commonIdCounts(
    destAdds: List<PlaylistItemChange.Add>,
    sourceAdds: List<PlaylistItemChange.Add>,
): Map<String, Int> {
    val destCounts = sourceAdds.groupingBy { it.idAtSource }.eachCount()
    return destAdds
        .groupingBy { it.idAtSource }
        .eachCount()
        .mapValues { (uri, count) -> minOf(count, destCounts[uri] ?: 0) }
        .filterValues { it > 0 }
}

/**
 * The when is exhaustive, so a new SyncChangeKind does not compile until it has a HoldReason.
 */
internal fun holdReasonFor(kind: SyncChangeKind): HoldReason =
    when (kind) {
        SyncChangeKind.Add -> HoldReason.CannotAdd
        SyncChangeKind.Remove -> HoldReason.CannotRemove
        SyncChangeKind.Move -> HoldReason.CannotReorder
    }

// True when the modification carries no adds, removes or moves.
internal fun isEmptyChange(modification: SyncChange.Modification): Boolean =
    modification.adds.isEmpty() &&
        modification.removes.isEmpty() &&
        modification.moves.isEmpty()

fun applyChanges(
    snapshot: TagSnapshot,
    modification: SyncChange.Modification,
    sourceSnapshot: TagSnapshot?,
): TagSnapshot {
    if (isEmptyChange(modification)) return snapshot

    val items = snapshot.items.toMutableList()
    for (remove in modification.removes) {
        // Search backward from the removal's anchor; fall back to the last
        // item with the removed id.
        val anchor =
            remove.beforeIdAtSource
                ?.let { nthIndexOfId(items, it, remove.beforeIdOccurrence) }
                ?: items.size
        // Search backward from the anchor so the removal takes the nearest matching item before
        // it. For example, in [a, x, a], removing a before x (occurrence 0) gives anchor 1 and
        // removes index 0. The indexOfLast fallback covers matches that lie only at or after the
        // anchor.
        val exact =
            ((anchor - 1) downTo 0).firstOrNull {
                items[it].effectiveId == remove.idAtSource
            } ?: items.indexOfLast { it.effectiveId == remove.idAtSource }
        // A removal whose id is no longer present leaves the list unchanged.
        if (exact >= 0) items.removeAt(exact)
    }
    // Replay moves before adds.
    for (move in modification.moves) {
        val from = nthIndexOfId(items, move.idAtSource, move.idOccurrence)
        if (from < items.size) {
            // The item is taken out first, so the insertion index is computed against the list
            // without it.
            val moved = items.removeAt(from)
            items.add(
                insertionIndex(
                    items,
                    sourceSnapshot,
                    move.idAtSource,
                    move.idOccurrence,
                    move.beforeIdAtSource,
                    move.beforeIdOccurrence,
                ),
                moved,
            )
        }
    }
    for (add in modification.adds) {
        // Without a source snapshot, one copy of the id is the target. This makes replaying an add
        // that is already present a no-op.
        val requested = sourceSnapshot?.items?.count { it.effectiveId == add.idAtSource } ?: 1
        val missing = requested - items.count { it.effectiveId == add.idAtSource }
        // At most one item is inserted per add, even when more than one copy is missing.
        if (missing <= 0) continue
        // Copy the item from the source snapshot when there is one; otherwise
        // build it from the add.
        val sourceItem =
            sourceSnapshot?.let { findItem(it, add.idAtSource, add.idOccurrence) }
                ?: SnapshotItem(
                    add.idAtSource,
                    0,
                    add.addedAt,
                    add.playlistItemIdAtSource,
                )
        items.add(
            insertionIndex(
                items,
                sourceSnapshot,
                add.idAtSource,
                add.idOccurrence,
                add.beforeIdAtSource,
                add.beforeIdOccurrence,
            ),
            sourceItem,
        )
    }
    // Reindex so that every item's index equals its position after the edits.
    return snapshot.copy(items = items.mapIndexed { index, item -> item.copy(position = index) })
}

/**
 * Limits the change from [current] to [candidate] to what [options] allows,
 * matching duplicate ids occurrence by occurrence.
 */
fun mergeWithOptions(
    current: TagSnapshot,
    candidate: TagSnapshot,
    options: ListWriteSupport,
    rejectReordersWhenAddsAllowed: Boolean,
): TagSnapshot {
    var items = current.items
    if (!options.canRemoveTracks) {
        // Keep current's items and insert the candidate's extra occurrences.
        val keep = current.items.groupingBy { it.effectiveId }.eachCount().toMutableMap()
        val effective = ArrayList<SnapshotItem>(items.size)
        // Each candidate occurrence first consumes one current occurrence of its id, and only the
        // surplus is inserted. For example, current [a] with candidate [a, b, a] gives effective
        // [b, a].
        for (item in candidate.items) {
            val remaining = keep[item.effectiveId] ?: 0
            if (remaining > 0) keep[item.effectiveId] = remaining - 1 else effective.add(item)
        }
        items =
            insertAfterAnchors(
                items,
                effective,
                anchorTimeline = candidate.items,
            )
    }
    if (!options.canAddTracks) {
        // Keep only the occurrences that the candidate also has.
        val keep = candidate.items.groupingBy { it.effectiveId }.eachCount().toMutableMap()
        val restored = ArrayList<SnapshotItem>(items.size)
        // Earlier occurrences win, so current [a, a, b] against candidate [a] keeps only the first
        // a.
        for (item in items) {
            val remaining = keep[item.effectiveId] ?: 0
            if (remaining > 0) {
                keep[item.effectiveId] = remaining - 1
                restored.add(item)
            }
        }
        items = restored
    }
    if (rejectReordersWhenAddsAllowed && !options.canReorder) {
        // Put the items in the candidate's order; items the candidate lacks
        // follow in their present order.
        val dest = items.toMutableList()
        val preserved = ArrayList<SnapshotItem>(dest.size)
        for (target in candidate.items) {
            // Each candidate item claims one matching occurrence.
            val occurrence = dest.indexOfFirst { it.effectiveId == target.effectiveId }
            if (occurrence >= 0) preserved.add(dest.removeAt(occurrence))
        }
        preserved.addAll(dest)
        items = preserved
    }
    // items is still the same list only when no step built a new one. In that case the original
    // snapshot is returned without reindexing.
    if (items === current.items) return current
    return current.copy(items = items.mapIndexed { index, item -> item.copy(position = index) })
}

/**
 * Applies [modification] to [current], using [source] for placement: one
 * current occurrence is dropped per add, moved items are taken out, and the
 * source's moved and removed items are inserted at their source positions.
 */
fun applyChangesWithSource(
    current: TagSnapshot,
    modification: SyncChange.Modification,
    source: TagSnapshot,
): TagSnapshot {
    if (isEmptyChange(modification)) return current
    val items = current.items.toMutableList()
    // Drop one current occurrence per add of the same id.
    val sourceAdds = modification.adds.groupingBy { it.idAtSource }.eachCount().toMutableMap()
    // The predicate is stateful and drops the earliest occurrences first. For example, two adds of
    // a remove the first two a items.
    items.removeAll { item ->
        val remaining = sourceAdds[item.effectiveId] ?: 0
        if (remaining > 0) {
            sourceAdds[item.effectiveId] = remaining - 1
            true
        } else {
            false
        }
    }
    val moved = modification.moves.mapTo(linkedSetOf()) { it.idAtSource }
    val affected =
        modification.removes.mapTo(linkedSetOf()) { it.idAtSource } + moved
    if (affected.isNotEmpty()) {
        // Every occurrence of a moved id is taken out. All source items with a moved or removed id
        // are then placed by their source neighbours.
        val kept = items.filterNot { it.effectiveId in moved }
        items.clear()
        items.addAll(
            insertAfterAnchors(
                kept,
                items = source.items.filter { it.effectiveId in affected },
                anchorTimeline = source.items,
            ),
        )
    }
    return current.copy(items = items.mapIndexed { index, item -> item.copy(position = index) })
}

/**
 * Inserts each of [items] before the first later [anchorTimeline] item whose
 * id is already in the result, or appends it when there is none.
 */
private fun insertAfterAnchors(
    current: List<SnapshotItem>,
    items: List<SnapshotItem>,
    anchorTimeline: List<SnapshotItem>,
): List<SnapshotItem> {
    if (items.isEmpty()) return current
    val result = current.toMutableList()
    for (item in items) {
        // indexOf yields -1 for an item absent from the timeline, so drop(0) scans the whole
        // timeline.
        val anchor =
            anchorTimeline
                .indexOf(item)
                .let { source -> anchorTimeline.drop(source + 1).firstNotNullOfOrNull { next -> result.indexOfFirst { it.effectiveId == next.effectiveId }.takeIf { it >= 0 } } }
        // Items inserted earlier are already in result, so later items can anchor on them.
        if (anchor == null) result.add(item) else result.add(anchor, item)
    }
    return result
}

private fun findItem(
    snapshot: TagSnapshot,
    idAtSource: String,
    occurrence: Int,
): SnapshotItem? = indexOfIdOrLast(snapshot.items, idAtSource, occurrence)?.let { snapshot.items[it] }

// Index of the [occurrence]th item with [idAtSource], or of the last such item
// when there are fewer; null when there is none.
private fun indexOfIdOrLast(
    items: List<SnapshotItem>,
    idAtSource: String,
    occurrence: Int,
): Int? {
    val matches =
        items.indices.filter {
            items[it].effectiveId == idAtSource
        }
    // An occurrence past the end falls back to the last match rather than to none.
    return matches.getOrNull(occurrence) ?: matches.lastOrNull()
}

/**
 * Key of this change on [side] of the tag [tagIdAtSource], or null for a
 * change that has none.
 */
fun PlaylistItemChange.toSyncChange(
    tagIdAtSource: String,
    side: SyncChangeSide,
): SyncChangeKey? =
    when (this) {
        is PlaylistItemChange.Add ->
            SyncChangeKey(
                tagIdAtSource = tagIdAtSource,
                side = side,
                kind = SyncChangeKind.Add,
                trackIdAtSource = idAtSource,
            )
        is PlaylistItemChange.Remove ->
            SyncChangeKey(
                tagIdAtSource = tagIdAtSource,
                side = side,
                kind = SyncChangeKind.Remove,
                trackIdAtSource = idAtSource,
            )
        is PlaylistItemChange.Move ->
            SyncChangeKey(
                tagIdAtSource = tagIdAtSource,
                side = side,
                kind = SyncChangeKind.Move,
                trackIdAtSource = idAtSource,
            )
        is PlaylistItemChange.Update -> null
    }

private fun nthIndexOfId(
    items: List<SnapshotItem>,
    idAtSource: String?,
    occurrence: Int,
): Int {
    // items.size is the "not found" value here, and callers treat it as append or skip.
    if (idAtSource == null) return items.size
    var remaining = occurrence
    items.forEachIndexed { index, item ->
        if (item.effectiveId == idAtSource) {
            // occurrence is zero-based, so 0 selects the first match.
            if (remaining == 0) return index
            remaining--
        }
    }
    return items.size // no such occurrence
}

private fun insertionIndex(
    current: List<SnapshotItem>,
    source: TagSnapshot?,
    idAtSource: String,
    occurrence: Int,
    anchorId: String?,
    anchorOccurrence: Int,
): Int {
    val absoluteAnchor = nthIndexOfId(current, anchorId, anchorOccurrence)
    // An anchor found in current takes priority over source placement.
    if (absoluteAnchor < current.size) return absoluteAnchor
    val sourceItems = source?.items ?: return current.size
    val insertion = indexOfIdOrLast(sourceItems, idAtSource, occurrence) ?: return current.size
    val missingBeforeCurrent = current.groupingBy { it.effectiveId }.eachCount()
    val skippedBefore = mutableMapOf<String, Int>()
    // Count occurrences of each id before the insertion point, so that later source items map to
    // the matching ordinal in current.
    for (sourceIndex in 0 until insertion) {
        val id = sourceItems[sourceIndex].effectiveId
        skippedBefore[id] = (skippedBefore[id] ?: 0) + 1
    }
    // Insert before the first later source item whose occurrence already
    // exists in current.
    for (sourceIndex in insertion until sourceItems.size) {
        val id = sourceItems[sourceIndex].effectiveId
        val ordinal = skippedBefore[id] ?: 0
        skippedBefore[id] = ordinal + 1
        // This skips the item being placed, then stops at the first later source occurrence that
        // current also has. For example, placing b from source [a, b, c] into current [a, c]: at c
        // the ordinal is 0, which is below 1, so the result is index 1.
        if (sourceIndex != insertion &&
            ordinal < (missingBeforeCurrent[id] ?: 0)
        ) {
            return nthIndexOfId(current, id, ordinal)
        }
    }
    return current.size
}
