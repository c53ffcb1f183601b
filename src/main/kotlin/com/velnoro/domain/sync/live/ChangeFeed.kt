package com.velnoro.domain.sync.live

import kotlinx.coroutines.flow.Flow

/**
 * A keyed change feed: delivers the scopes of changes for a source.
 */
interface ChangeFeed {

    /**
     * Emits scopes for the one source id given. Consecutive scopes can be combined with
     * SyncScope.merge.
     */
    fun changesFor(sourceId: String): Flow<SyncScope>
}
