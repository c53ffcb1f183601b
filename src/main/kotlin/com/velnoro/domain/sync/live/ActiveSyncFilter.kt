/*
 * Decides whether one source has a sync state that is settled, meaning it is neither still running
 * nor interrupted.
 */
package com.velnoro.domain.sync.live

import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.p3.platform.sync.SyncEvent

internal class ActiveSyncFilter(private val source: TagSource) {
    suspend operator fun invoke(syncStates: Map<TagSource, SyncEvent>): Boolean {
        val state = syncStates[source]
        // A source with no entry in the map gives false.
        return state != null && state !is SyncEvent.InProgress && state !is SyncEvent.Interrupted
    }
}
