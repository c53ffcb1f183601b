/*
 * Builds a suspend function that emits every string it receives into the collector, wrapped as
 * SyncUpdate.Progress.
 */
package com.velnoro.music.platform

import com.velnoro.app.domain.sync.SyncUpdate
import kotlinx.coroutines.flow.FlowCollector

internal fun alternateItemProgressEmitter(collector: FlowCollector<SyncUpdate>): suspend (String) -> Unit =
    { message ->
        collector.emit(SyncUpdate.Progress(message))
    }
