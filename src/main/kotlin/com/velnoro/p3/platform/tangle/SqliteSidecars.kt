/*
 * Derives a database's companion file names by appending -wal, -shm, -journal, -lck and .lck to
 * its absolute path, e.g. /d/app.db-wal. It deletes each one, ignoring failures per file.
 */
package com.velnoro.p3.platform.tangle

import java.nio.file.Files
import java.nio.file.Path

object SqliteSidecars {
    fun sidecarFiles(path: Path): List<Path> {
        val absolute = path.toAbsolutePath().toString()
        return listOf(
            Path.of("$absolute-wal"),
            Path.of("$absolute-shm"),
            Path.of("$absolute-journal"),
            Path.of("$absolute-lck"),
            Path.of("$absolute.lck"),
        )
    }

    fun deleteSidecars(path: Path) {
        sidecarFiles(path).forEach { sidecar ->
            runCatching { Files.deleteIfExists(sidecar) }
        }
    }
}
