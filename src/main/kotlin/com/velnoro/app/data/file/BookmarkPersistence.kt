package com.velnoro.app.data.file

import com.velnoro.p3.logging.Logger2

/** Best-effort; logs on failure. */
fun restoreFolderAccess() {
    // Any throw, including one from creating the holder, is logged here and never reaches the
    // caller.
    runCatching { FolderAccessHolder.folderAccess.restoreAll() }.onFailure {
        Logger2.logger().errorWithThrowable("FolderAccessGrants", "Restoring folder access failed", it)
    }
}

/** Best-effort; logs on failure. No-op for an empty selection. */
fun saveFolderAccess(folders: List<String>) {
    // An empty selection never touches the holder.
    if (folders.isEmpty()) return
    runCatching { FolderAccessHolder.folderAccess.saveAll(folders) }
        .onFailure { Logger2.logger().errorWithThrowable("FolderAccessGrants", "Saving folder access failed", it) }
}
