package com.velnoro.domain.sync.live

import kotlinx.coroutines.coroutineScope

/**
 * Runs the live sync jobs of [LiveSyncEngine] in a child coroutine scope.
 *
 * If enabled is false, returns immediately without launching any jobs.
 */
internal class SyncWhenEnabled(private val engine: LiveSyncEngine) {

    /**
     * coroutineScope waits for all three jobs, and a failure in one cancels the others and is
     * rethrown here.
     */
    suspend operator fun invoke(enabled: Boolean) {
        if (!enabled) return
        coroutineScope { SyncJobsLauncher(engine)(this) }
    }
}
