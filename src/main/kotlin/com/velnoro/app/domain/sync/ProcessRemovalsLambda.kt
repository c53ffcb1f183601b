/*
 * Applies each removal to a tag in list order via removeTrackFromTag.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Tag

internal suspend fun TrackSyncProcessor.processRemovals(
    removals: List<PlaylistItemChange.Remove>,
    tag: Tag,
    pendingOnly: Boolean,
    trackIds: Map<String, Long>,
    syncIds: Set<String>,
    pending: MutableSet<Pair<Long, String>>,

    ) {
    // Every call shares one pending set, so its updates carry forward.
    removals.forEach { rem ->
        removeTrackFromTag(rem, tag, pendingOnly, trackIds, syncIds, pending)
    }
}
