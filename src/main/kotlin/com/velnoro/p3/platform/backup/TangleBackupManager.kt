/*
 * Copies the desktop database file into a backups folder under a timestamped name, then prunes
 * older backups. createBackup runs on the IO dispatcher. It checks the source path, tries a
 * checkpoint, and resolves the backup folder from the database's parent directory and a
 * preference. It then writes the copy through a temporary file and returns the backup's absolute
 * path. Path or folder problems are raised through error as IllegalStateException.
 */
package com.velnoro.p3.platform.backup

import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.resolveDesktopDbPath
import com.velnoro.p3.domain.PreferencesRepository
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TangleBackupManager(
    private val preferences: PreferencesRepository,
    private val database: AppDatabase,
) : BackupCreator {
    /**
     * Names have one-second resolution, so two backups of the same kind made within one second get
     * the same name, and the later one replaces the earlier.
     */
    private val timestampFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss")
        .withZone(ZoneId.systemDefault())

    override suspend fun createBackup(manual: Boolean, keepCount: Int?): TangleBackupResult {
        val manualStr = manual
        val keepCountInt = keepCount
        return withContext(Dispatchers.IO) {
            val path = resolveDesktopDbPath().trim()
            val source = try {
                Path.of(path)
            } catch (e: Throwable) {
                error("Invalid database path: $path")
            }
            if (!Files.exists(source)) {
                error("Database file not found: ${source.toAbsolutePath()}")
            }
            if (!Files.isReadable(source)) {
                error("Database file isn't readable (check permissions): ${source.toAbsolutePath()}")
            }

            // Best effort; a failed checkpoint does not stop the backup.
            runCatching { DatabaseCheckpoint.checkpoint(database) }

            // Empty when the source path has no parent.
            val parent = source.parent?.toAbsolutePath()?.toString().orEmpty()
            val backupsPath = BackupPaths.resolveBackupDir(parent, preferences.backupsFolder).trim()
            if (backupsPath.isBlank()) {
                error("Backups folder is not configured.")
            }
            val backupsDir = try {
                Paths.get(backupsPath)
            } catch (e: Throwable) {
                error("Invalid backups folder path: $backupsPath")
            }
            runCatching { Files.createDirectories(backupsDir) }
                .onFailure { error("Couldn't create backups folder: ${backupsDir.toAbsolutePath()} (${it.message})") }

            val timestamp = timestampFormatter.format(Instant.now())
            val backupFile = backupsDir.resolve(
                (if (manualStr) "tangle_manual_" else "tangle_") + timestamp + ".db",
            )
            // The temp file sits beside the target, so the move stays within one directory.
            val tmpFile = backupFile.resolveSibling("${backupFile.fileName}.tmp")

            // A failed copy is not caught and propagates to the caller.
            Files.copy(source, tmpFile, StandardCopyOption.REPLACE_EXISTING)
            try {
                // With ATOMIC_MOVE, the final name appears only once the file holds its full
                // content.
                Files.move(tmpFile, backupFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: Exception) {
                // Atomic move unsupported: copy the source directly and drop the temp file.
                Files.copy(source, backupFile, StandardCopyOption.REPLACE_EXISTING)
                Files.deleteIfExists(tmpFile)
            }

            // An explicit keepCount wins; null falls back to the stored preference.
            val effectiveKeep = keepCountInt ?: preferences.backupKeepCount
            BackupPruner.pruneOldBackups(backupsDir, effectiveKeep)

            TangleBackupResult(backupDbPath = backupFile.toAbsolutePath().toString())
        }
    }
}
