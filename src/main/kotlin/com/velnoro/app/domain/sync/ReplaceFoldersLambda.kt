package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source

/**
 * Stores the library folders found for [source] in the processor's repository.
 */
private fun ReplaceFoldersLambda(
    combined: SinglePlatformSyncProcessor,
    source: Source,
    state: SinglePlatformSyncProcessor.SyncState,
): suspend () -> Unit = {
    combined.repositoryOf().replaceLibraryFolders(
        source,
        (state as SinglePlatformSyncProcessor.SyncState.FoldersFound).folders(),
    )
}
