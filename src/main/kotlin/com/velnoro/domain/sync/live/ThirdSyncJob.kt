/*
 * Runs the engine's change collection, suspends until it completes and returns its result.
 */
package com.velnoro.domain.sync.live

import kotlinx.coroutines.CoroutineScope

/**
 * Thin wrapper around [LiveSyncEngine.collectChanges].
 */
internal class ThirdSyncJob(private val engine: LiveSyncEngine) {

    suspend operator fun invoke(scope: CoroutineScope) = engine.collectChanges()
}
