/*
 * Runs a collection sync through the service's write gate and, when ids are watched, watches
 * write-gate state while the sync runs. On both success and failure it cancels the watcher and
 * calls finishSync before returning or rethrowing.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal class SyncRunner(
    private val watched: Set<Long>,
    private val service: BackgroundSyncService,
    private val sources: Set<Source>,
    private val mutex: Mutex,
    private val startedFlag: Ref.BooleanRef,
    private val finishedFlag: Ref.BooleanRef,
    private val body: suspend () -> Unit,
) {
    suspend fun start(scope: CoroutineScope): Any? {
        // The watcher starts only when there are watched ids. UNDISPATCHED runs the collector up
        // to its first suspension before runCollectionSync is reached.
        val journalJob: Job? =
            if (watched.isEmpty()) {
                null
            } else {
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    service.writeGate.stateView.collect(
                        StateCollector(
                            mutex,
                            startedFlag,
                            finishedFlag,
                            service,
                            watched,
                        ),
                    )
                }
            }

        val result =
            try {
                service.writeGate.runCollectionSync(
                    { service.awaitFirst() },
                    sources,
                    {
                        // Before body runs, the watcher is cancelled and finishSync is called, so
                        // body runs after that cleanup.
                        journalJob?.cancel()
                        service.finishSync(mutex, startedFlag, finishedFlag, watched)
                        body()
                    },
                )
            } catch (t: Throwable) {
                // Any throwable, cancellation included, triggers the same cleanup before it is
                // rethrown.
                journalJob?.cancel()
                service.finishSync(mutex, startedFlag, finishedFlag, watched)
                throw t
            }

        // This cleanup repeats after a normal return even though the body lambda has already done
        // it. Cancelling a job that is already cancelled has no effect.
        journalJob?.cancel()
        service.finishSync(mutex, startedFlag, finishedFlag, watched)
        return result
    }
}
