package com.velnoro.domain.sync.collection

import kotlinx.coroutines.flow.Flow

/**
 * Source of collection updates (see [CollectionUpdate]).
 */
interface CollectionUpdateFeed {
    /**
     * Hints carry no records; only highestServerSeq shows how far the server has advanced.
     */
    fun observeUpdates(): Flow<CollectionUpdate>

    /** Called when an observer attaches. */
    fun onStart() {}

    /** Called when the final subscriber detaches. */
    fun onStop() {}
}
