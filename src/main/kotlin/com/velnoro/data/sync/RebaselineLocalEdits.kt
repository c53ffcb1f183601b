package com.velnoro.data.sync

import com.velnoro.p3.api.sync.EntityRecord
import com.velnoro.p3.api.sync.JsonComparer
import com.velnoro.p3.data.room.daos.SyncRebaselineLocalEditDao

/**
 * Re-baseline conflict resolution: a pending local edit is conflicting only if the same
 * device wrote it with a newer timestamp and a different payload. Consumes the local
 * edit on resolution.
 *
 * Caches emptiness so lookups are skipped when no edits are pending. Once the table is seen
 * empty, [emptyCache] is not cleared again by this class.
 */
class RebaselineLocalEdits(
    private val dao: SyncRebaselineLocalEditDao,
) {
    /** `true` once the table is known to be empty; `null` means unknown and is rechecked. */
    @Volatile private var emptyCache: Boolean? = null

    suspend fun isLocalEditConflicting(remote: EntityRecord): Boolean {
        if (isTableEmpty()) return false
        val pending =
            dao.find(remote.entityType, remote.entityKey)
                ?: return false
        // The edit is deleted before the checks, so it is consumed even when it does not conflict,
        // and a later call for the same key returns false.
        dao.delete(remote.entityType, remote.entityKey)
        // All three must hold; an equal timestamp or an equivalent payload lets the remote win.
        return pending.writerDeviceId == remote.writerDeviceId &&
            pending.updatedAtMs > remote.updatedAtMs &&
            !JsonComparer.jsonEquivalent(pending.payloadJson, remote.payloadJson)
    }

    /** Clears all local edits and marks the table as empty. */
    suspend fun clearAll() {
        dao.clear()
        emptyCache = true
    }

    private suspend fun isTableEmpty(): Boolean {
        val cached = emptyCache
        if (cached != null) return cached
        val empty = dao.count() == 0L
        // Only emptiness is cached; a non-empty table is recounted on every call.
        if (empty) emptyCache = true
        return empty
    }
}
