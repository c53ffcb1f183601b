/*
 * Reports on a backup folder: it lists regular files named "tangle_*.db", sums their sizes and
 * describes the most recently modified one. A blank, missing or non-directory path, or one with no
 * matching files, yields both fields null.
 */
package com.velnoro.p3.platform.backup

import com.velnoro.p3.data.room.DatabaseInfo
import java.io.File

fun computeStats(path: String): TangleBackupStats {
    val raw = path.trim()
    if (raw.isBlank()) return TangleBackupStats(lastBackup = null, totalSizeBytes = null)

    val dir = File(raw)
    if (!dir.exists() || !dir.isDirectory) return TangleBackupStats(lastBackup = null, totalSizeBytes = null)

    // A null listing from listFiles becomes an empty list, so it falls to the no-backups result.
    val files = dir.listFiles()
        ?.asSequence()
        ?.filter { it.isFile }
        ?.filter { it.name.startsWith("tangle_") && it.name.endsWith(".db") }
        ?.toList()
        .orEmpty()

    if (files.isEmpty()) return TangleBackupStats(lastBackup = null, totalSizeBytes = null)

    // An unreadable length counts as 0 rather than failing the total.
    val totalSize = files.sumOf { file -> runCatching { file.length() }.getOrDefault(0L) }
    // "Latest" is chosen by modification time, not by the timestamp in the name.
    val latest = files.maxByOrNull { file -> runCatching { file.lastModified() }.getOrDefault(0L) }

    // Length and time are read again here and become null rather than 0 if reading fails.
    val lastInfo = latest?.let { file ->
        DatabaseInfo(
            dbPath = file.absolutePath,
            dbFolderPath = file.parentFile?.absolutePath.orEmpty(),
            lastModifiedEpochMillis = runCatching { file.lastModified() }.getOrNull(),
            sizeBytes = runCatching { file.length() }.getOrNull(),
        )
    }

    return TangleBackupStats(lastBackup = lastInfo, totalSizeBytes = totalSize)
}
