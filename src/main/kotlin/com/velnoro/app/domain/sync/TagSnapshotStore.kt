/*
 * Declares suspending persistence for tag snapshots, each keyed by a source together with an id.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source

interface TagSnapshotStore {
    /**
     * Yields null when there is no snapshot to return for this source and id.
     */
    suspend fun fetchSnapshot(source: Source, id: String): TagSnapshot?
    suspend fun saveSnapshot(source: Source, id: String, snapshot: TagSnapshot)
    suspend fun listTagNames(source: Source): Set<String>
    suspend fun deleteSnapshot(source: Source, id: String)
}
