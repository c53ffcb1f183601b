/*
 * Sync check that accepts any state map, even an empty one, and always returns true.
 */
package com.velnoro.domain.sync.live

import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.p3.platform.sync.SyncEvent

internal class AlwaysTrueSyncCheck {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") syncStates: Map<TagSource, SyncEvent>): Boolean = true
}
