package com.velnoro.data.sync

import com.velnoro.p3.data.room.entities.CollectionDirtyEntity

/**
 * Keeps the dirty rows whose ids the resolver reports back, hands them to
 * [CollectionBackupSync] and returns their row ids.
 */
private class DirtyRowIdFilter(
    private val resolver: DirtyListResolver,
    private val sourceId: String,
    private val rows: List<CollectionDirtyEntity>,
    private val backup: CollectionBackupSync,
    private val tracker: CollectionBackupSync.DirtySeqTracker,
) {
    suspend operator fun invoke(): List<Long> {
        val rowIds = rows.map { it.rowId }
        // Rows whose ids the resolver leaves out are neither synced nor returned.
        val canClearRowIds = resolver.collectClearableIds(sourceId, rowIds)
        val safeRows = rows.filter { canClearRowIds.contains(it.rowId) }
        // With no clearable rows the sync is skipped and an empty list is returned.
        if (safeRows.isNotEmpty()) {
            backup.syncSourceTracks(sourceId, safeRows, tracker)
        }
        return safeRows.map { it.rowId }
    }
}
