/*
 * Handles events from a combined multi-source sync. A completion logs its stats and any message,
 * and a failure records an error against every source. Each event other than a completion is
 * republished once per source.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.sync.SyncEvent
import kotlinx.coroutines.flow.FlowCollector

internal class SyncResultCollector(
    private val sources: Set<Source>,
    private val service: BackgroundSyncService,
) : FlowCollector<SyncEvent> {
    override suspend fun emit(value: SyncEvent) {
        collectEvent(value)
    }

    private suspend fun collectEvent(event: SyncEvent) {
        when (event) {
            is SyncEvent.Completed -> {
                // Stats are optional, and a null value skips logging.
                event.stats?.let(service.syncStatsLogger::log)
                // Only a non-blank message is logged, and it is logged as a warning.
                if (event.message.isNotBlank()) {
                    Logger2.instance().warn("BackgroundSyncService") { formatErrorMessage(event) }
                }
            }

            is SyncEvent.Failed -> {
                for (source in sources) {
                    service.recordFailure(source, "combined_lists", event)
                }
            }

            else -> Unit
        }

        // Every event except Loaded is also forwarded to each source.
        if (event !is SyncEvent.Completed) {
            // Completed events are not republished. Every other event, Failed included, is
            // converted for each source by eventForSource before it is published.
            for (source in sources) {
                service.publishEvent(source, service.eventForSource(event, source))
            }
        }
    }

    private fun formatErrorMessage(event: SyncEvent.Completed): String = "Combined lists sync finished with errors: ${event.message}"
}
