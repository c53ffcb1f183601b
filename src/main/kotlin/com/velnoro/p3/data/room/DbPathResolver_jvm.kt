package com.velnoro.p3.data.room

import com.velnoro.p3.platform.tangle.TangleDirectoryResolver
import java.nio.file.Path
import java.nio.file.Paths

/**
 * JVM implementation: Returns database path from:
 * 1. TANGLE_DB_PATH environment variable, else the tangle.db.path system property, if not blank
 * 2. TangleDirectoryResolver.tangleDataDir() / tangle.db (desktop data dir)
 * 3. System.getProperty("user.home") + "/.tangle/tangle.db" as fallback
 */
fun resolveDesktopDbPath(): String {
    val resolver = TangleDirectoryResolver
    // First check environment variable and system property for explicit overrides
    val envPath = System.getenv("TANGLE_DB_PATH") ?: System.getProperty("tangle.db.path")
    // A TANGLE_DB_PATH that is set but blank still wins over tangle.db.path, so resolution skips
    // to the data dir. An override is returned as given, not made absolute.
    if (!envPath.isNullOrBlank()) return envPath

    // Then use TangleDirectoryResolver for the desktop data dir
    val dir = resolver.tangleDataDir().trim()
    // A blank data dir, after trimming, falls through to the user.home fallback.
    if (dir.isNotBlank()) {
        return Path.of(dir).resolve("tangle.db").toAbsolutePath().toString()
    }

    // Final fallback: user home directory
    val userHome = System.getProperty("user.home")
    val path = Paths.get(userHome).resolve(".tangle").resolve("tangle.db")
    return path.toAbsolutePath().toString()
}
