/*
 * Produces the sync body as a suspend lambda that first resolves the folder label for the source,
 * then emits an in-progress event through emitInProgress.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.platform.sync.SyncEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * The label is written into the shared folderLabel Ref before emitInProgress runs, so that call
 * and any other lambda holding the same Ref see the current label.
 */
private fun SyncBodyLambda(
    folderLabel: Ref.ObjectRef<String?>,
    combined: SinglePlatformSyncProcessor,
    source: Source,
    timestamp: Ref.ObjectRef<Long?>,
    ids: List<String>,
    forceRefresh: Boolean,
    progress: PlatformSyncProgress,
    events: FlowCollector<SyncEvent>,
    completedIds: Ref.ObjectRef<Set<String>?>,
    cursor: String?,
    resultCount: Ref.IntRef,
): suspend () -> Unit = {
    folderLabel.element = combined.folderLabelFor(source)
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
