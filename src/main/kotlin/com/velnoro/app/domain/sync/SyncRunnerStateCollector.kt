/*
 * Forwards each LibraryWriteGate state to onGateStateChanged with the shared mutex, waiting and
 * active flags, service and ids. The state is reduced to one flag, which is true when collection
 * sync or capture-beside syncs are active.
 */
package com.velnoro.app.domain.sync

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex

private class SyncRunnerStateCollector(
    private val mutex: Mutex,
    private val waiting: Ref.BooleanRef,
    private val active: Ref.BooleanRef,
    private val service: BackgroundSyncService,
    private val ids: Set<Long>,
) : FlowCollector<LibraryWriteGate.State> {
    override suspend fun emit(value: LibraryWriteGate.State) {
        onGateStateChanged(
            mutex,
            waiting,
            active,
            service,
            ids,
            value.isCollectionSyncActive || value.isCaptureBesideSyncsActive
        )
    }
}
