package com.velnoro.platform.rekordbox.live

import java.nio.file.Path
import java.nio.file.Paths

/**
 * Relative and absolute spellings of one file compare equal; symlinks are resolved only when the
 * path exists.
 */
fun isSamePath(a: String, b: String): Boolean {
    val canonA = a.toCanonicalPath()
    val canonB = b.toCanonicalPath()
    return canonA == canonB
}

// Falls back to the normalized absolute path when the real path can't be resolved.
private fun String.toCanonicalPath(): Path = runCatching { Paths.get(this).toRealPath() }
    .getOrElse { Paths.get(this).toAbsolutePath().normalize() }
