package com.velnoro.platform.rekordbox.live

import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import com.velnoro.platform.rekordbox.RekordboxLiveWriteController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

class RekordboxLiveSync2 {

    suspend fun runLiveSync() {
        TODO()
    }

    // Maps every value of the source to a Unit tick.
    class TickFlow(
        private val source: Flow<Long>
    ) : Flow<Unit> {
        override suspend fun collect(collector: FlowCollector<Unit>) {
            source.collect {
                collector.emit(Unit)
            }
        }
    }

    // Passes on only the true values of the source.
    class BooleanFilterFlow(
        private val source: Flow<Boolean>
    ) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            source.collect {
                if (it) {
                    collector.emit(it)
                }
            }
        }
    }

    // Runs a sync on each tick; failures are swallowed, cancellation is not.
    class CancellableEmitter(
        private val scope: CoroutineScope,
        private val owner: RekordboxLiveSync2
    ) : FlowCollector<Unit> {
        override suspend fun emit(value: Unit) {
            try {
                owner.runLiveSync()
            } catch (e: CancellationException) {
                // Rethrown so cancelling the collecting coroutine still stops it; the Throwable
                // catch below would otherwise absorb it and the next tick would sync again.
                throw e
            } catch (ignored: Throwable) {
            }
        }
    }

    // Emits a tick every 15 seconds, waiting before the first one.
    class PeriodicEmitter {
        suspend fun runEmitLoop(collector: FlowCollector<Unit>) {
            // Ends only when the coroutine is cancelled or emit throws; delay is where
            // cancellation takes effect between ticks.
            while (true) {
                delay(15000)
                collector.emit(Unit)
            }
        }
    }

    // Enables the sync service only while both inputs are true.
    class CombinedFlowCollector(
        private val features: DevOptionsFlagStateSource,
        private val owner: RekordboxLiveSync2
    ) {
        suspend fun collectInScope(scope: CoroutineScope) {
            // Nothing is set until both flows have emitted at least once; after that, every new
            // value from either one applies the result again, even if it is unchanged.
            combine(
                features.rekordboxLiveWriteEnabled,
                owner.changeSource
            ) { a, b -> a && b }
            .collect {
                owner.syncService.setEnabled(it)
            }
        }
    }

    val changeSource: Flow<Boolean>
        get() = TODO()

    val syncService: RekordboxLiveWriteController
        get() = TODO()
}
