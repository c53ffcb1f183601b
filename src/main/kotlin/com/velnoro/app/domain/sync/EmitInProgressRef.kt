/*
 * Wraps a call to emitInProgress in a parameterless suspend lambda that can be passed around and
 * invoked later with the arguments fixed when it is built.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.platform.sync.SyncEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Plain values such as ids and cursor are fixed at capture, but timestamp, folderLabel,
 * completedIds and resultCount are read through their Ref boxes each time the lambda runs.
 */
private fun EmitInProgressRef(
    timestamp: Ref.ObjectRef<Long?>,
    ids: List<String>,
    forceRefresh: Boolean,
    progress: PlatformSyncProgress,
    events: FlowCollector<SyncEvent>,
    folderLabel: Ref.ObjectRef<String?>,
    completedIds: Ref.ObjectRef<Set<String>?>,
    source: Source,
    cursor: String?,
    resultCount: Ref.IntRef,
    combined: SinglePlatformSyncProcessor,
): suspend () -> Unit = {
    emitInProgress(
        timestamp,
        ids,
        forceRefresh,
        progress,
        events,
        folderLabel,
        completedIds,
        source,
        cursor,
        resultCount,
        combined,
    )
}
