package com.velnoro.platform.rekordbox.live

/**
 * Changes detected in a Rekordbox library.
 *
 * [hasNoChanges] does not look at [blockedByNewFolder], so the changes count
 * as idle even when [blockedByNewFolder] is non-empty.
 */
data class RekordboxLibraryChanges(
    val changedListIds: Set<String>,
    val needsFullSync: Boolean,
    val createdListIds: Set<String> = emptySet(),
    val baseline: Boolean = false,
    val foldersChanged: Boolean = false,
    val blockedByNewFolder: Set<String> = emptySet(),
    val renamedListIds: Set<String> = emptySet(),
    val deletedListIds: Set<String> = emptySet(),
) {
    /**
     * A baseline always counts as a change, even when every set is empty and both flags are false.
     */
    fun hasNoChanges(): Boolean =
        !baseline &&
            changedListIds.isEmpty() &&
            createdListIds.isEmpty() &&
            renamedListIds.isEmpty() &&
            deletedListIds.isEmpty() &&
            !needsFullSync &&
            !foldersChanged
}
