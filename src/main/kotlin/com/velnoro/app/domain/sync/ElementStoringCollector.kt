/*
 * Publishes each sync event for one source through the service and keeps the most recent event in
 * a shared holder.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.platform.sync.SyncEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ElementStoringCollector(
    private val holder: Ref.ObjectRef<SyncEvent>,
    private val service: BackgroundSyncService,
    private val source: Source,
) : FlowCollector<SyncEvent> {
    override suspend fun emit(value: SyncEvent) {
        collectElement(value)
    }

    private suspend fun collectElement(element: SyncEvent) {
        // The event is stored before publishing, so the holder already shows this event even if
        // publishing throws.
        holder.element = element
        service.publishEvent(source, element)
    }
}
