package com.velnoro.domain.sync.live

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches the three sync jobs of [LiveSyncEngine] in the given scope.
 *
 * Receives the coroutine scope from [SyncWhenEnabled].
 */
internal class SyncJobsLauncher(private val engine: LiveSyncEngine) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // Each launch returns at once, so the three jobs run concurrently in no set order. Waiting
        // for them is left to the scope's owner.
        scope.launch { FirstSyncJob(engine)(this) }
        scope.launch { SecondSyncJob(engine)(this) }
        scope.launch { ThirdSyncJob(engine)(this) }
    }
}
