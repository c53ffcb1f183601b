/*
 * Describes playlist-level changes: creation from adds, item modifications, a rename or a deletion
 * by source id.
 */
package com.velnoro.app.domain.sync

sealed interface SyncChange {
    data class Create(val adds: List<PlaylistItemChange.Add>) : SyncChange

    /**
     * Each list defaults to empty, so callers pass only the kinds present.
     */
    data class Modification(
        val adds: List<PlaylistItemChange.Add> = emptyList(),
        val removes: List<PlaylistItemChange.Remove> = emptyList(),
        val moves: List<PlaylistItemChange.Move> = emptyList(),
        val updates: List<PlaylistItemChange.Update> = emptyList(),
    ) : SyncChange

    data class Rename(val newName: String) : SyncChange

    data class Delete(val idAtSource: String) : SyncChange
}
