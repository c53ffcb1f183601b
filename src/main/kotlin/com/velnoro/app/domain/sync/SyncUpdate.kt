/*
 * Defines the closed set of messages a sync emits, so a consumer can match exhaustively on
 * progress, streamed bundles or tracks, and success, error or unauthorized outcomes.
 */
package com.velnoro.app.domain.sync

import com.velnoro.p3.domain.sync.merge.FolderMergeChange
import com.velnoro.djlibrary.domain.core.LibraryFolder
import com.velnoro.djlibrary.domain.core.PendingSourceVisibilityUpdate
import com.velnoro.djlibrary.domain.core.SourcedTrack

/**
 * Update messages from a sync operation.
 */
sealed interface SyncUpdate {
    /**
     * Counts and the expected list total are nullable, so progress may be only a message.
     */
    data class Progress(
        val message: String,
        val current: Int? = null,
        val total: Int? = null,
        val expectedLists: Int? = null,
    ) : SyncUpdate

    data class Bundle(val bundle: PlatformSnapshotBundle) : SyncUpdate

    data class Tracks(val tracks: List<SourcedTrack>) : SyncUpdate

    /**
     * Only bundles is required; the folder, new-folder and visibility lists default to empty.
     */
    data class Success(
        val bundles: List<PlatformSnapshotBundle>,
        // folder reconciliation changes
        val folderChanges: List<FolderMergeChange> = emptyList(),
        // new folders to create
        val newFolders: List<LibraryFolder> = emptyList(),
        // visibility-list updates discovered during the sync
        val pendingVisibilityUpdates: List<PendingSourceVisibilityUpdate> = emptyList()
    ) : SyncUpdate

    data class Error(
        val message: String,
        val errorCode: String? = null
    ) : SyncUpdate

    /**
     * A separate variant from Error, with no error code.
     */
    data class Unauthorized(
        val message: String
    ) : SyncUpdate
}
