/*
 * Returns a suspend callback that forwards each progress message to the collector as
 * SyncUpdate.Progress.
 */
package com.velnoro.music.platform

import com.velnoro.app.domain.sync.SyncUpdate
import kotlinx.coroutines.flow.FlowCollector

internal fun itemProgressEmitter(collector: FlowCollector<SyncUpdate>): suspend (String) -> Unit =
    { message ->
        collector.emit(SyncUpdate.Progress(message))
    }
