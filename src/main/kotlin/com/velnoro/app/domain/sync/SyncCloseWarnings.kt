/*
 * Decides whether sync work is running and picks the text to show when closing during it;
 * closeWarningFor maps two flags to one of three title and subtitle pairs.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.domain.sync.collection.CollectionSyncDebugStatus
import com.velnoro.p3.platform.sync.SyncEvent

/**
 * True if any source maps to an InProgress event or the collection counts as syncing.
 */
fun isAnySyncing(
    sourceStatuses: Map<Source, SyncEvent>,
    collectionStatus: CollectionSyncDebugStatus
): Boolean = hasErrorResults(sourceStatuses) || isCollectionSyncing(collectionStatus)

fun isCollectionSyncing(collectionStatus: CollectionSyncDebugStatus): Boolean {
    // A collection that is not idle still counts as not syncing while in the ERROR phase.
    return !collectionStatus.isIdle && collectionStatus.phase != CollectionSyncDebugStatus.Phase.ERROR
}

fun hasErrorResults(sourceStatuses: Map<Source, SyncEvent>): Boolean {
    // Only InProgress events count here, and an empty map gives false.
    return sourceStatuses.values.any { it is SyncEvent.InProgress }
}

fun closeWarningFor(workInProgress: Boolean, cloudUpdating: Boolean): CloseWhileSyncingCopy {
    // Both flags false still falls through to the generic sync text.
    return if (workInProgress && cloudUpdating) {
        CloseWhileSyncingCopy(
            title = "Work in progress",
            subtitle = "Closing now will interrupt work that's still in progress."
        )
    } else if (cloudUpdating) {
        CloseWhileSyncingCopy(
            title = "Cloud library update in progress",
            subtitle = "Closing now will interrupt the cloud library update."
        )
    } else {
        CloseWhileSyncingCopy(
            title = "Sync in progress",
            subtitle = "Closing now will interrupt the sync."
        )
    }
}
