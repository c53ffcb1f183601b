package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.platform.sync.SyncEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards an error message to [emitGenericErrorAndStop].
 */
private fun EmitGenericErrorRef(
    ids: List<String>,
    events: FlowCollector<SyncEvent>,
    source: Source,
    cursor: String?,
): suspend (String?) -> Unit = { error -> emitGenericErrorAndStop(ids, events, source, cursor, error) }
