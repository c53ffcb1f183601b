package com.velnoro.domain.sync.live

import com.velnoro.djlibrary.domain.core.TagSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select

/**
 * Races the engine's work for [source] against [job].
 */
internal class SyncRaceCoroutine(
    private val engine: LiveSyncEngine,
    private val source: TagSource,
    private val job: Job,
) {
    /**
     * Returns true when the work finishes first and false when [job] completes first.
     * The worker is cancelled once the select has a result.
     */
    suspend fun runWith(scope: CoroutineScope): Boolean {
        // UNDISPATCHED starts the engine work at once in the caller's thread, before the select
        // below is set up.
        val worker =
            scope.async(start = CoroutineStart.UNDISPATCHED) { engine.invokeFirstMatch(source) }
        // Select prefers the first clause that is ready, so a worker that has already finished
        // wins over a completed job.
        return select {
            worker.onAwait { true }
            job.onJoin { false }
        }.also { worker.cancel() }
    }
}
