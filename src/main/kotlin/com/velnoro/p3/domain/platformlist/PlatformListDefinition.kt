/*
 * Pairs a list kind with its default capabilities, its visibility, an optional folder family and a
 * flag marking it as a target for creating new lists.
 */
package com.velnoro.p3.domain.platformlist

import com.velnoro.djlibrary.domain.core.LibraryFolderKind
import com.velnoro.djlibrary.domain.core.ListCapabilities
import com.velnoro.djlibrary.domain.core.ListVisibility
import com.velnoro.djlibrary.domain.core.PlatformListKind

data class PlatformListDefinition(
    val kind: PlatformListKind,
    val defaultCapabilities: ListCapabilities,
    val visibility: ListVisibility,
    val folderFamily: LibraryFolderKind?,
    val isCreationTarget: Boolean
)
