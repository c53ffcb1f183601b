package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.p3.platform.sync.SyncEvent

/**
 * Builds the sync plan from the triple of library ids, collections and remotes,
 * the tag source map, and related sync control inputs.
 */
internal class SourceSetCombiner {
    suspend fun collectPlan(
        triple: Triple<Set<Long>, Set<SyncingList>, Set<Source>>,
        tagSources: Map<TagSource, SyncEvent>,
        pending: BackgroundSyncService.SyncResult?,
        reindexAll: Set<Long>,
        reindexQueue: Set<Long>
    ): Set<Long> {
        val (libraryIds, collections, remotes) = triple
        // LinkedHashSet keeps the remotes' iteration order, and duplicate ids collapse into one.
        val remoteIds = remotes.mapTo(LinkedHashSet()) { it.id }
        // The planner only learns whether a pending result exists, not what it holds. reindexAll
        // and reindexQueue are passed on unchanged.
        return SyncPlanner.plan(
            libraryIds,
            collections,
            remoteIds,
            tagSources,
            pending != null,
            reindexAll,
            reindexQueue
        )
    }
}
