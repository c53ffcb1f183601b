/*
 * Holds a merge preview's counts, source display name and folder changes.
 */
package com.velnoro.p3.domain.sync.merge

data class MergePreviewSummary(
    val playlists: Int,
    val tags: Int,
    val tracks: Int,
    val conflicts: Int,
    val sourceDisplayName: String,
    val folderChanges: List<FolderMergeChange> = emptyList()
)
