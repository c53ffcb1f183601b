package com.velnoro.layout.domain.graph.flowfield

import com.velnoro.app.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.sync.SyncEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Emits `true` while a sync is in progress: the sync service is running, any source or
 * tag source is busy, or sources are pending. Starts eagerly with `false`.
 */
class FlowFieldSyncStatus(
    syncService: BackgroundSyncService,
    scope: CoroutineScope,
) : FlowFieldChangeSource {
    /**
     * combine emits nothing until all four flows have emitted once, so the value stays at the
     * initial false until then. Any single busy signal makes the result true.
     */
    val syncState: StateFlow<Boolean> = combine(
        syncService.sourceStates(),
        syncService.tagStates(),
        syncService.pendingSources(),
        syncService.isRunning(),
    ) { sources, tags, pending, running ->
        running ||
            sources.values.any { it is SyncEvent.InProgress } ||
            tags.values.any { it is SyncEvent.InProgress } ||
            pending.isNotEmpty()
    }.stateIn(scope, SharingStarted.Eagerly, initialValue = false)

    /**
     * Returns the shared StateFlow itself. New collectors get the current value at once, and
     * repeated equal values are not re-emitted.
     */
    override fun observeChanged(): Flow<Boolean> = syncState
}
