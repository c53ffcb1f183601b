/*
 * Recomputes, for every track preview of every playlist preview, which sides a review planner
 * holds and whether all decided sides apply quietly, and builds keys for snapshot items.
 * resolveTrackChanges fetches one context per playlist preview and asks the planner about each
 * changed side of each track, and toSyncChangeKind maps change types to planner kinds.
 */
package com.velnoro.p3.domain.sync.merge

import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.domain.sync.review.ListSyncContext
import com.velnoro.domain.sync.review.ReviewAction
import com.velnoro.domain.sync.review.SyncChangeKind
import com.velnoro.domain.sync.review.SyncReviewPlanner

fun resolveTrackChanges(
    previews: List<PlaylistMergePreview>,
    planner: SyncReviewPlanner,
    contextFor: (PlaylistMergePreview) -> ListSyncContext
): List<PlaylistMergePreview> =
    previews.map { preview ->
        val context = contextFor(preview)
        preview.copy(
            trackPreviews = preview.trackPreviews.map { track ->
                val sideActions = if (
                    track.tangleChangeType == TrackChangeType.Added &&
                    track.platformChangeType == TrackChangeType.Added
                ) {
                    // When both sides report Added, no side is decided, so the track ends with no
                    // holds and isQuiet false.
                    emptyMap()
                } else track.changedSides().associateWith { side ->
                    track.createSyncChange(preview.tagIdAtSource, side)?.let { change ->
                        planner.decide(change, context)
                    }
                }
                val holds = sideActions.mapNotNull { (side, action) ->
                    (action as? ReviewAction.Hold)?.let { side to it.reason }
                }.toMap()
                // The emptiness check is needed because all() on an empty map is true.
                val isQuiet = sideActions.isNotEmpty() &&
                    sideActions.values.all { it == ReviewAction.ApplyQuietly }
                // Returning the same instance when nothing differs leaves unchanged tracks equal
                // by reference.
                if (holds == track.holds && isQuiet == track.isQuiet) {
                    track
                } else {
                    track.copy(holds = holds, isQuiet = isQuiet)
                }
            }
        )
    }

fun TrackChangeType.toSyncChangeKind(): SyncChangeKind? = when (this) {
    TrackChangeType.Added -> SyncChangeKind.Add
    TrackChangeType.Removed -> SyncChangeKind.Remove
    TrackChangeType.Moved -> SyncChangeKind.Move
    TrackChangeType.Unchanged -> null
}

// Keys prefer the source's playlist item id, then the added-at time for previously known ids,
// and otherwise fall back to the occurrence index of the id within the snapshot.
fun buildTrackKeys(snapshot: TagSnapshot?, previousKeys: Set<String>): List<TrackPreviewOccurrence> {
    val occurrenceCounts = mutableMapOf<String, Int>()
    val previousKeyCounts = mutableMapOf<String, Int>()
    return snapshot?.items.orEmpty().map { item ->
        val effectiveId = item.effectiveId
        // Occurrence counts every item with this id, even those keyed by playlist item id, so the
        // third item with id a gets 2.
        val occurrence = occurrenceCounts[effectiveId] ?: 0
        occurrenceCounts[effectiveId] = occurrence + 1
        val key = when {
            !item.playlistItemIdAtSource.isNullOrBlank() ->
                "$effectiveId|playlistItem:${item.playlistItemIdAtSource}"
            effectiveId in previousKeys && item.addedAt != null -> {
                val base = "$effectiveId|addedAt:${item.addedAt}"
                // Items sharing both id and addedAt get the suffixes |0 and |1 in snapshot order.
                val idx = previousKeyCounts[base] ?: 0
                previousKeyCounts[base] = idx + 1
                "$base|$idx"
            }
            else -> "$effectiveId|occurrence:$occurrence"
        }
        TrackPreviewOccurrence(key, item, occurrence)
    }
}
