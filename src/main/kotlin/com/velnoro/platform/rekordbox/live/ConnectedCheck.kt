package com.velnoro.platform.rekordbox.live

import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.p3.platform.sync.SyncEvent

/** True when [source] has a state that is neither busy nor disconnected. */
internal fun Map<TagSource, SyncEvent>.isConnected(source: TagSource): Boolean =
    when (this[source]) {
        // A source with no entry counts as not connected; every other event type counts as
        // connected.
        null, is SyncEvent.InProgress, is SyncEvent.Failed.Unauthorized -> false
        else -> true
    }
