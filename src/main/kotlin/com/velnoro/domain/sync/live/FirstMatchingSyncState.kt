/*
 * Suspends until the engine's snapshot store emits a state map in which the source is in progress,
 * then returns that whole map.
 */
package com.velnoro.domain.sync.live

import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.p3.platform.sync.SyncEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class FirstMatchingSyncState(
    private val engine: LiveSyncEngine,
    private val source: TagSource
) {
    suspend operator fun invoke(scope: CoroutineScope): Map<TagSource, SyncEvent> {
        // first stops collecting as soon as one emission matches.
        return engine.snapshotStore.observeAll().first { states ->
            SyncedTagCheck(source)(states)
        }
    }
}
