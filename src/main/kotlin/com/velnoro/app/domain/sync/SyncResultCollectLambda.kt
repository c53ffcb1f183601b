/*
 * Progress callback for a sync run that also drives the tag sync steps. Each update stores its
 * message in a shared holder and feeds its counts into SyncProgress. It then calls syncTagSteps
 * with the same shared state. The Ref holders are shared cells, so every other holder of those
 * references sees the values written here.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.platform.sync.SyncEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class SyncResultCollectLambda(
    private val messageRef: Ref.ObjectRef<String>,
    private val progress: SyncProgress,
    private val timeRef: Ref.ObjectRef<Long>,
    private val tagIds: List<String>,
    private val useFilter: Boolean,
    private val collector: FlowCollector<SyncEvent>,
    private val knownIdsRef: Ref.ObjectRef<MutableSet<String>>,
    private val source: Source,
    private val label: String,
    private val countRef: Ref.IntRef,
    private val combined: CombinedList,
) : suspend (SyncUpdate.Progress) -> Unit {
    override suspend operator fun invoke(update: SyncUpdate.Progress) {
        messageRef.element = update.message

        // The update's current becomes tagsSaved and its total becomes pagesRequested. Both are
        // passed on as given, nulls included.
        progress.applyProgress(
            tagsSaved = update.current,
            pagesRequested = update.total,
            expectedLists = update.expectedLists
        )

        syncTagSteps(
            timeRef = timeRef,
            tagIds = tagIds,
            useFilter = useFilter,
            progress = progress,
            collector = collector,
            messageRef = messageRef,
            knownIdsRef = knownIdsRef,
            source = source,
            label = label,
            countRef = countRef,
            combined = combined
        )
    }
}
