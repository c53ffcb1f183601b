package com.velnoro.p3.platform.db

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

internal object DbSidecars {
    // Journal and lock files that live next to the database file
    fun sidecarPaths(path: Path): List<Path> {
        // Suffixes are appended to the whole absolute path string, so "tangle.db" gives
        // "tangle.db-wal" and "tangle.db.lck".
        val absolute = path.toAbsolutePath().toString()
        return listOf(
            Path.of("$absolute-wal"),
            Path.of("$absolute-shm"),
            Path.of("$absolute-journal"),
            Path.of("$absolute-lck"),
            Path.of("$absolute.lck"),
        )
    }

    /**
     * Each delete is caught on its own, so one locked sidecar does not stop the others.
     */
    fun deleteSidecars(path: Path) {
        sidecarPaths(path).forEach { sidecar ->
            runCatching { Files.deleteIfExists(sidecar) }
        }
    }

    fun copySidecars(source: Path, target: Path) {
        // Both lists are built in the same suffix order, so zip pairs each source sidecar with its
        // matching target; missing sources are skipped.
        sidecarPaths(source).zip(sidecarPaths(target)).forEach { (src, dst) ->
            if (Files.exists(src)) {
                runCatching {
                    dst.parent?.let { Files.createDirectories(it) }
                    Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
                }
            }
        }
    }
}
