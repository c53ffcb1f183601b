package com.velnoro.music.platform

import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.SyncUpdate
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps each bundle in SyncUpdate.Bundle; invoke only within the flow's own coroutine.
 */
internal fun bundleEmitter(collector: FlowCollector<SyncUpdate>): suspend (PlatformSnapshotBundle) -> Unit =
    { bundle ->
        collector.emit(SyncUpdate.Bundle(bundle))
    }
