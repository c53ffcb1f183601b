package com.velnoro.domain.sync.collection

import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Awaits [check] while watching for waiting platform syncs. If one is waiting and the
 * collection sync server stalls, the check is cancelled, the cycle is stopped and `false`
 * is returned instead of the check's result.
 */
internal class AwaitWithCancelScope(
    private val check: suspend () -> Boolean,
    private val orchestrator: CollectionSyncOrchestrator,
) {
    suspend fun runWith(scope: CoroutineScope): Boolean {
        var stalledRef = false
        // The check runs as a child of scope, not of this coroutine, so the watcher can cancel it
        // without cancelling the caller.
        val deferred = scope.async { check() }
        val job = scope.launch {
            // collectLatest drops a pending stall wait whenever the waiting flag turns false.
            orchestrator.libraryWriteGate.stateView
                .map { it.platformSyncsWaiting > 0 }
                .distinctUntilChanged()
                .collectLatest { waiting ->
                    if (!waiting) return@collectLatest
                    // Suspends until the server is reported as stalled.
                    orchestrator.health.health.first { it == CollectionSyncHealth.Degraded }
                    orchestrator.logger.warn(TAG) {
                        "Collection sync server isn't answering; stopping the cycle for a waiting platform sync"
                    }
                    orchestrator.cancelled = true
                    orchestrator.yieldRequested = true
                    // Set before cancelling so the catch below can recognise a stall cancellation.
                    stalledRef = true
                    deferred.cancel()
                }
        }
        try {
            return deferred.await()
        } catch (exception: CancellationException) {
            // Only a cancellation caused by the stall watcher, while this coroutine is still active,
            // ends the check with false.
            if (!stalledRef || !coroutineContext.isActive) throw exception
            return false
        } finally {
            // Stops the watcher on every exit path, so it never outlives this call.
            job.cancel()
        }
    }

    private companion object {
        private const val TAG = "CollectionSyncOrchestrator"
    }
}
