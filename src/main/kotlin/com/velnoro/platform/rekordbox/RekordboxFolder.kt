package com.velnoro.platform.rekordbox

import com.velnoro.djlibrary.domain.core.LibraryFolder
import com.velnoro.djlibrary.domain.core.LibraryFolderKind
import com.velnoro.djlibrary.domain.core.LibraryFolderStatus
import com.velnoro.djlibrary.domain.core.Source

/**
 * A folder from Rekordbox's hierarchical sidebar browser tree.
 * Folders can nest (via [parentId]) and order themselves (via [position]).
 */
data class RekordboxFolder(
    val id: String,
    val name: String,
    val parentId: String?,
    val position: Int,
) {
    /**
     * The status is always Active. A null parentId stays null here, and the caller picks the kind.
     */
    fun toLibraryFolder(
        source: Source.Rekordbox,
        kind: LibraryFolderKind,
    ): LibraryFolder = LibraryFolder(
        source = source,
        idAtSource = id,
        name = name,
        parentFolderIdAtSource = parentId,
        position = position,
        kind = kind,
        status = LibraryFolderStatus.Active,
    )
}
