package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source

/**
 * Constructs a [Triple] from the three given sets.
 */
internal class TripleConstructor {
    /**
     * The component order (library ids, collections, remotes) must match the destructuring in
     * SourceSetCombiner.collectPlan.
     */
    suspend fun create(
        libraryIds: Set<Long>,
        collections: Set<SyncingList>,
        remotes: Set<Source>
    ): Triple<Set<Long>, Set<SyncingList>, Set<Source>> =
        Triple(libraryIds, collections, remotes)
}
