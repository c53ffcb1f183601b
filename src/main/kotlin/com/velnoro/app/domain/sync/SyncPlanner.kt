/*
 * Works out what a sync should cover: ids and lists whose source id is excluded but not kept are
 * dropped, and lists already completed, failed, idle or interrupted are removed.
 */
@file:JvmName("SyncPlanner")

package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.p3.platform.sync.SyncEvent

fun plan(
    currentIds: Set<Long>,
    currentLists: Set<SyncingList>,
    addedIds: Set<Long>,
    statuses: Map<TagSource, SyncEvent>,
    syncAll: Boolean,
    excludedIds: Set<Long>,
    keptIds: Set<Long>,
): SyncActivity {
    // Dropped when excluded, unless the id is also kept.
    val sourceIds = currentIds
        .plus(addedIds)
        .filterNot { excludedIds.contains(it) && !keptIds.contains(it) }
        .toSet()

    // Statuses in any other state are left out here, so their lists stay in the result.
    val trackedLists = statuses
        .filterValues { event ->
            event is SyncEvent.Completed ||
                event is SyncEvent.Failed ||
                event is SyncEvent.Idle ||
                event is SyncEvent.Interrupted
        }
        .keys
        .map { tagSource -> SyncingList(tagSource.source.id, tagSource.id) }
        .toSet()

    // Lists are matched against trackedLists by SyncingList equality.
    val libraryLists = currentLists
        .filterNot { excludedIds.contains(it.sourceId) && !keptIds.contains(it.sourceId) }
        .filterNot { list -> trackedLists.contains(list) }
        .toSet()

    return SyncActivity(
        sourceIds = sourceIds,
        lists = libraryLists,
        syncAll = syncAll,
    )
}
