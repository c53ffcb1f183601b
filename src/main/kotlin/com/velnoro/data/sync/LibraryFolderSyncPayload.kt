/*
 * Serializable snapshot of a library folder for sync, keyed by its source, source instance and
 * source folder id.
 */
package com.velnoro.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class LibraryFolderSyncPayload(
    val sourceType: String,
    val sourceInstanceSyncKey: String,
    val folderIdAtSource: String,
    val name: String,
    val parentFolderIdAtSource: String? = null,
    val position: Int = 0,
    val kind: String = "Playlist",
    val status: String = "Active"
)
