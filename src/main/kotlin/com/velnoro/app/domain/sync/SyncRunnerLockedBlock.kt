/*
 * Runs a block only after runPendingSync, given the shared mutex, flags, service and ids, has
 * returned. It then cancels the optional job and returns the block's result unchanged.
 */
package com.velnoro.app.domain.sync

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

private class SyncRunnerLockedBlock(
    private val job: Job?,
    private val block: suspend () -> Any?,
    private val mutex: Mutex,
    private val waiting: Ref.BooleanRef,
    private val active: Ref.BooleanRef,
    private val service: BackgroundSyncService,
    private val ids: Set<Long>,
) {
    suspend fun runLocked(): Any? {
        runPendingSync(mutex, waiting, active, service, ids)
        job?.cancel()
        return block.invoke()
    }
}
