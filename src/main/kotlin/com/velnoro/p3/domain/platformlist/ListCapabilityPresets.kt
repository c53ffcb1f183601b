/*
 * Builds a ladder of capability sets, each copied from a smaller one with a few flags turned on,
 * plus a factory that wraps a chosen set into a platform list definition. The catalog picks one
 * preset per list kind and sometimes copies it again to switch single flags off.
 */
package com.velnoro.p3.domain.platformlist

import com.velnoro.djlibrary.domain.core.LibraryFolderKind
import com.velnoro.djlibrary.domain.core.ListCapabilities
import com.velnoro.djlibrary.domain.core.ListVisibility
import com.velnoro.djlibrary.domain.core.PlatformListKind

object ListCapabilityPresets {
    private val NONE = ListCapabilities(
        canGetTracks = false,
        canAddTracks = false,
        canRemoveTracks = false,
        canRenameAtSource = false,
        canDeleteAtSource = false,
        hasOrder = false,
        canReorder = false,
        allowsDuplicateTracks = false,
        canPlaceInFolder = false,
    )

    private val READ_ONLY = NONE.copy(canGetTracks = true)
    /**
     * Read plus deleting at source, with no adding, removing or renaming of tracks.
     */
    private val FOLDER_WRITE = READ_ONLY.copy(
        canDeleteAtSource = true,
    )
    private val PLAYLIST_WRITE = READ_ONLY.copy(
        canAddTracks = true,
        canRemoveTracks = true,
        canRenameAtSource = true,
    )
    /**
     * Playlist write plus duplicate tracks and folder placement; it is still unordered and cannot
     * be deleted at source.
     */
    private val ADVANCED = PLAYLIST_WRITE.copy(
        allowsDuplicateTracks = true,
        canPlaceInFolder = true,
    )
    /**
     * Turns on the last three flags, so every flag listed in NONE is true here.
     */
    private val FULL_ACCESS = ADVANCED.copy(
        canDeleteAtSource = true,
        hasOrder = true,
        canReorder = true,
    )

    /**
     * Each getter returns the one shared instance built above.
     */
    val none: ListCapabilities get() = NONE
    val readOnly: ListCapabilities get() = READ_ONLY
    val folderWrite: ListCapabilities get() = FOLDER_WRITE
    val playlistWrite: ListCapabilities get() = PLAYLIST_WRITE
    val advanced: ListCapabilities get() = ADVANCED
    val fullAccess: ListCapabilities get() = FULL_ACCESS

    fun createDefinition(
        kind: PlatformListKind,
        capabilities: ListCapabilities,
        visibility: ListVisibility = ListVisibility.User,
        folderFamily: LibraryFolderKind? = null,
        isCreationTarget: Boolean = false
    ): PlatformListDefinition {
        return PlatformListDefinition(
            kind = kind,
            defaultCapabilities = capabilities,
            visibility = visibility,
            folderFamily = folderFamily,
            isCreationTarget = isCreationTarget
        )
    }
}
