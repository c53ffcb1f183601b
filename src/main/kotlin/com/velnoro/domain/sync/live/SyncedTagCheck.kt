/*
 * Tests one source in a state map.
 */
package com.velnoro.domain.sync.live

import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.p3.platform.sync.SyncEvent

internal class SyncedTagCheck(private val source: TagSource) {
    suspend operator fun invoke(allStatesInMap: Map<TagSource, SyncEvent>): Boolean {
        // True only when the source's entry is an InProgress event; an absent entry gives false.
        return allStatesInMap[source] is SyncEvent.InProgress
    }
}
