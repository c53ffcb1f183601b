/*
 * Turns a flow collector into a callback emitting each message as SyncUpdate.Progress, so it must
 * run in the collecting coroutine.
 */
package com.velnoro.music.platform

import com.velnoro.app.domain.sync.SyncUpdate
import kotlinx.coroutines.flow.FlowCollector

internal fun progressEmitter(collector: FlowCollector<SyncUpdate>): suspend (String) -> Unit =
    { message ->
        collector.emit(SyncUpdate.Progress(message))
    }
