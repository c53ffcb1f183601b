/*
 * Deletes the desktop database and its SQLite sidecar files, the browser session file, and the
 * cache folder (plus backups on request) under the Tangle data directory. Each deletion runs in
 * runCatching, so a missing or locked file is skipped and the wipe goes on.
 */
package com.velnoro.p3.platform.tangle

import com.velnoro.domain.playback.browsersession.BrowserSessionFactory
import com.velnoro.p3.data.room.resolveDesktopDbPath
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator

private fun deleteRecursively(path: Path) {
    if (!Files.exists(path)) return
    if (Files.isDirectory(path)) {
        // Deepest entries first, so directories are empty by the time they are deleted.
        Files.walk(path).sorted(Comparator.reverseOrder())
            .use { stream ->
                stream.forEach { p ->
                    runCatching { Files.deleteIfExists(p) }
                }
            }
    } else {
        runCatching { Files.deleteIfExists(path) }
    }
}

fun wipe(includeBackups: Boolean) {
    val dbPath = runCatching { Path.of(resolveDesktopDbPath()) }.getOrNull()
    if (dbPath != null) {
        SqliteSidecars.deleteSidecars(dbPath)
        runCatching { Files.deleteIfExists(dbPath) }
    }

    runCatching { Files.deleteIfExists(BrowserSessionFactory.sessionFile) }

    // Also delete extra persisted data.
    val dataDir = TangleDirectoryResolver.tangleDataDir().trim()
    // A blank data directory stops here, so "cache" and "backups" are not resolved as relative
    // paths in the working directory.
    if (dataDir.isBlank()) return
    val root = runCatching { Path.of(dataDir) }.getOrNull() ?: return
    deleteRecursively(root.resolve("cache"))
    if (includeBackups) deleteRecursively(root.resolve("backups"))
}
