/*
 * Runs the stale-list sweep, suspends until it returns and passes back its result.
 */
package com.velnoro.domain.sync.live

import kotlinx.coroutines.CoroutineScope

/**
 * Thin wrapper around [LiveSyncEngine.sweepStaleLists].
 */
internal class FirstSyncJob(private val engine: LiveSyncEngine) {

    suspend operator fun invoke(scope: CoroutineScope) = engine.sweepStaleLists()
}
