package com.velnoro.djlibrary.domain.core

import kotlinx.serialization.Serializable

/**
 * A folder in a library, identified by its [source] and [idAtSource].
 *
 * [parentFolderIdAtSource] is `null` for folders without a parent folder;
 * [position] orders the folder within its source.
 *
 * [kind] defaults to [LibraryFolderKind.Playlist] and [status] defaults to
 * [LibraryFolderStatus.Active]; both are omitted from the serialized form
 * when they hold their default values.
 */
@Serializable
data class LibraryFolder(
    val source: Source,
    val idAtSource: String,
    val name: String,
    val parentFolderIdAtSource: String?,
    val position: Int,
    val kind: LibraryFolderKind = LibraryFolderKind.Playlist,
    val status: LibraryFolderStatus = LibraryFolderStatus.Active,
)
