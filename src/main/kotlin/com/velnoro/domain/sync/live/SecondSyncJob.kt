/*
 * Suspends on the engine's changed-tag notification and returns whatever that call produces.
 */
package com.velnoro.domain.sync.live

import kotlinx.coroutines.CoroutineScope

/**
 * Thin wrapper around [LiveSyncEngine.notifyChangedTags].
 */
internal class SecondSyncJob(private val engine: LiveSyncEngine) {

    suspend operator fun invoke(scope: CoroutineScope) = engine.notifyChangedTags()
}
