package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.platform.sync.SyncEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes the ids completed by a fetch to [recordCompletedAndEmit].
 */
private fun RecordCompletedRef(
    knownIds: Set<String>,
    completedIds: Ref.ObjectRef<Set<String>?>,
    timestamp: Ref.ObjectRef<Long?>,
    ids: List<String>,
    forceRefresh: Boolean,
    progress: PlatformSyncProgress,
    events: FlowCollector<SyncEvent>,
    folderLabel: Ref.ObjectRef<String?>,
    source: Source,
    cursor: String?,
    resultCount: Ref.IntRef,
    combined: SinglePlatformSyncProcessor,
): suspend (Collection<String>) -> Unit = { completed ->
    recordCompletedAndEmit(
        knownIds,
        completedIds,
        timestamp,
        ids,
        forceRefresh,
        progress,
        events,
        folderLabel,
        source,
        cursor,
        resultCount,
        combined,
        completed,
    )
}
