/*
 * Unless the service reports sync as blocked, collects the combined sync flow for all given
 * sources into a SyncResultCollector, suspending until that flow ends.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source

internal class CombinedListsSyncer(
    private val service: BackgroundSyncService,
    private val sources: Set<Source>,
) {
    suspend fun start() {
        if (service.isSyncBlocked("combined lists sync")) {
            return
        }

        service.sourceSyncer
            .observeCombined(sources)
            .collect(SyncResultCollector(sources, service))
    }
}
