/*
 * Builds a parameterless suspend lambda that runs emitInProgress again with the arguments captured
 * here, so the caller can trigger another progress emission later.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.platform.sync.SyncEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * The Ref arguments are shared boxes rather than snapshots, so each call reads whatever other
 * lambdas holding the same refs have written.
 */
private fun EmitInProgressAgainRef(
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
