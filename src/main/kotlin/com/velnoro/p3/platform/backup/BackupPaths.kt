/*
 * Picks the backups folder: a non-blank configured folder, trimmed, wins. Otherwise it is a
 * backups subfolder of the base directory, and comparisons normalize both paths first.
 */
package com.velnoro.p3.platform.backup

import com.velnoro.p3.platform.tangle.PathNormalizer

object BackupPaths {
fun resolveBackupDir(baseDir: String, configuredDir: String?): String {
 val override = configuredDir?.trim().orEmpty()
 if (override.isNotBlank()) {
  return override
 }
 // Trailing slashes are dropped, so "/data/" and "/data" both give "/data/backups".
 val trimmedBase = baseDir.trimEnd('/', '\\')
 return "$trimmedBase/backups"
}

fun isSameBackupDir(baseDir: String, otherDir: String): Boolean {
 val resolved = resolveBackupDir(baseDir, null)
 return PathNormalizer.normalize(resolved) == PathNormalizer.normalize(otherDir)
}
}
