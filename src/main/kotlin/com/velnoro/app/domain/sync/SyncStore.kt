/*
 * Declares suspending storage operations for sync records. A record is added per source with an
 * integer state and a Long is returned. Most other calls address a record by a Long id, and the
 * rest act on a whole source or on all records.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source

interface SyncStore {
    suspend fun clearAll()

    suspend fun addSyncRecord(
        source: Source,
        state: Int
    ): Long

    suspend fun updateSyncState(id: Long, state: Int)

    suspend fun updateTagIdAtSource(id: Long, tagIdAtSource: String)

    suspend fun updatePlaylistId(id: Long, playlistId: Long)

    suspend fun markDeleted(id: Long)

    suspend fun removeById(id: Long)

    suspend fun clearSource(source: Source)

    suspend fun hasSyncingList(source: Source): Boolean

    suspend fun loadSnapshot(source: Source): InterruptedSessionProgress?
}
