/*
 * Produces a flat change list from two folder snapshots. Each entry carries only the folder's
 * name, and a rename also keeps the old name. Added, renamed and moved entries follow the order of
 * incoming, and removed entries follow the order of current.
 */
package com.velnoro.p3.domain.sync.merge

import com.velnoro.djlibrary.domain.core.LibraryFolder

/**
 * Compares two folder lists by their source id and reports added, renamed, moved and removed
 * folders, in that order.
 */
object FolderMerger {

    fun diff(current: List<LibraryFolder>, incoming: List<LibraryFolder>): List<FolderMergeChange> {
        // If two folders share an idAtSource, associateBy keeps only the last one, so earlier
        // duplicates are never matched.
        val currentById = current.associateBy { it.idAtSource }
        val incomingById = incoming.associateBy { it.idAtSource }

        val added = mutableListOf<FolderMergeChange>()
        val renamed = mutableListOf<FolderMergeChange>()
        val moved = mutableListOf<FolderMergeChange>()
        for (folder in incoming) {
            val existing = currentById[folder.idAtSource]
            if (existing == null) {
                added += FolderMergeChange(folder.name, FolderChangeType.Added)
                continue
            }
            // A folder that is both renamed and given a new parent yields two entries, Renamed and
            // Moved, both under its new name.
            if (existing.name != folder.name) {
                renamed += FolderMergeChange(folder.name, FolderChangeType.Renamed, previousName = existing.name)
            }
            if (existing.parentFolderIdAtSource != folder.parentFolderIdAtSource) {
                moved += FolderMergeChange(folder.name, FolderChangeType.Moved)
            }
        }
        val removed = current
            .filter { it.idAtSource !in incomingById }
            .map { FolderMergeChange(it.name, FolderChangeType.Removed) }

        return added + renamed + moved + removed
    }
}
