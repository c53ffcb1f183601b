package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.platform.sync.SyncEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards a message to [emitUnauthorizedAndStop].
 */
private fun EmitUnauthorizedRef(
    events: FlowCollector<SyncEvent>,
    source: Source,
    cursor: String?,
): suspend (String?) -> Unit = { error -> emitUnauthorizedAndStop(events, source, cursor, error) }
