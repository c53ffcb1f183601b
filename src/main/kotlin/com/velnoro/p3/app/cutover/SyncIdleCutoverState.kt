package com.velnoro.p3.app.cutover

import com.velnoro.app.domain.sync.BackgroundSyncService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** The app counts as idle, so the read cutover and the WAL checkpoint may run, while no source sync is running. */
class SyncIdleCutoverState(syncService: BackgroundSyncService, scope: CoroutineScope) : CutoverState {
    override val cutoverState: StateFlow<Boolean> =
        syncService.isRunning().map { !it }.stateIn(scope, SharingStarted.Eagerly, !syncService.isRunning().value)
}
