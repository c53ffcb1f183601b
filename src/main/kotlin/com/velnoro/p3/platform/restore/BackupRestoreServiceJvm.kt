package com.velnoro.p3.platform.restore

import com.velnoro.app.data.preferences.UserPreferenceEntity
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.getDatabaseBuilder
import com.velnoro.p3.data.room.resolveDesktopDbPath
import com.velnoro.p3.logging.Logger
import com.velnoro.p3.platform.db.MissingTableFinder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.sql.DriverManager
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * JVM implementation of [BackupRestorer] using file-system copies.
 *
 * This service closes the database, performs physical file replacement,
 * and reopens the database.
 */
class BackupRestoreServiceJvm(private val database: AppDatabase) : BackupRestorer {
    /**
     * Input and backup checks all run before the database is closed, so a bad path or invalid
     * backup leaves the live database open and untouched.
     */
    override suspend fun restore(backupPath: String): RestoreResult {
        val trimmed = backupPath.trim()
        if (trimmed.isBlank()) {
            return RestoreResult.Failure(RestoreFailure.InvalidPath, "Please select a database (.db) file to restore from.")
        }
        // The root locale keeps the case-insensitive check independent of the default locale, so
        // "BACKUP.DB" is accepted everywhere.
        if (!trimmed.lowercase(Locale.ROOT).endsWith(".db")) {
            return RestoreResult.Failure(RestoreFailure.InvalidExtension, "Please select a .db file.")
        }

        // Each return@withContext leaves only this block and becomes the result of restore.
        return withContext(Dispatchers.IO) {
            val backup =
                runCatching { Path.of(trimmed) }
                    .getOrElse {
                        return@withContext RestoreResult.Failure(RestoreFailure.InvalidPath, "Invalid backup path.", it)
                    }
            if (!Files.exists(backup)) {
                return@withContext RestoreResult.Failure(RestoreFailure.BackupNotFound, "Backup file not found.")
            }
            if (!Files.isReadable(backup)) {
                return@withContext RestoreResult.Failure(RestoreFailure.BackupUnreadable, "Backup file isn't readable (check permissions).")
            }

            // Validate structural integrity before touching the live database.
            validateBackup(backup)?.let { return@withContext it }

            // Close DB before replacing the file.
            runCatching { database.close() }.getOrElse {
                return@withContext RestoreResult.Failure(
                    RestoreFailure.DatabaseCloseFailed,
                    "Couldn't close the database before restore.",
                    it,
                )
            }

            val targetPath =
                runCatching { resolveDesktopDbPath() }
                    .getOrElse {
                        AppDatabase.resetForTests()
                        return@withContext RestoreResult.Failure(
                            RestoreFailure.TargetPathResolveFailed,
                            "Couldn't determine where the app database is stored.",
                            it,
                        )
                    }

            val target =
                runCatching { Path.of(targetPath) }
                    .getOrElse {
                        AppDatabase.resetForTests()
                        return@withContext RestoreResult.Failure(
                            RestoreFailure.TargetPathResolveFailed,
                            "Invalid target database path.",
                            it,
                        )
                    }

            // Remove stale WAL/SHM/journal sidecars **before** replacing the file,
            // so leftovers from the old database aren't applied to the restored one.
            BackupFiles.deleteSidecars(target)

            // The temporary copy sits in the same directory, e.g. "app.db" becomes "app.db.tmp",
            // so the move below stays on one file system.
            val tmp = target.resolveSibling("${target.fileName}.tmp")
            runCatching {
                Files.copy(backup, tmp, StandardCopyOption.REPLACE_EXISTING)
                try {
                    // When the atomic move fails, the fallback writes the backup straight over the
                    // target, and that step is not atomic.
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                } catch (e: Exception) {
                    // Fall back to a direct copy when the atomic move fails.
                    Files.copy(backup, target, StandardCopyOption.REPLACE_EXISTING)
                    // The leftover temporary file is removed only after the direct copy succeeds.
                    Files.deleteIfExists(tmp)
                }
            }
                .onFailure { throwable ->
                    runCatching { Files.deleteIfExists(tmp) }
                    AppDatabase.resetForTests()
                    // Failure to delete the temporary file is ignored so the copy error is the one
                    // reported.
                    return@withContext RestoreResult.Failure(
                        RestoreFailure.CopyFailed,
                        "Failed to copy the backup over the current database.",
                        throwable,
                    )
                }

            // Reset pragmas and WAL state while the DB is closed.
            // Best-effort (doesn't fail restore).
            runCatching { sanitizeDatabase(target) }.onFailure {
                Logger.instance().warn("BackupRestoreServiceJvm") {
                    "Failed to sanitize database pragmas after restore (non-fatal): ${it.message}"
                }
            }

            // Reopen the database singleton, clearing the existing instance first.
            AppDatabase.resetForTests()

            val reopenedDb =
                runCatching {
                    // The singleton was cleared above, so this builds a new instance over the
                    // restored file.
                    AppDatabase.get(getDatabaseBuilder())
                }.getOrElse {
                    return@withContext RestoreResult.Failure(
                        RestoreFailure.ReopenDatabaseFailed,
                        "Database restored, but the app couldn't reopen it.",
                        it,
                    )
                }

            // Post-Restore: Mark external sources as unauthorized.
            runCatching {
                // This step and the next only log on failure; restore still returns Success.
                reopenedDb.sourceInstanceDao.markExternalSourcesUnauthorised()
            }.onFailure { throwable ->
                Logger.instance().errorWithThrowable("BackupRestoreServiceJvm", throwable) {
                    "Failed to mark external sources as unauthorised after restore"
                }
            }

            // Post-Restore: Mark lifecycle analytics as reset required.
            runCatching {
                // The stored value is "pending" under the lifecycle reset key.
                reopenedDb.userPreferenceDao.upsert(
                    UserPreferenceEntity(
                        "analytics.lifecycle.reset_required",
                        "pending",
                    ),
                )
            }.onFailure { throwable ->
                Logger.instance().errorWithThrowable("BackupRestoreServiceJvm", throwable) {
                    "Failed to mark lifecycle analytics reset after restore"
                }
            }

            RestoreResult.Success
        }
    }

    /**
     * Opens the database directly and issues PRAGMAs that disable mmap,
     * set WAL mode and checkpoint the WAL into the main file.
     */
    private fun sanitizeDatabase(path: Path) {
        // Loading the driver class explicitly is best-effort; if it fails, DriverManager can still
        // find a registered driver.
        runCatching { Class.forName("org.sqlite.JDBC") }
        DriverManager.getConnection("jdbc:sqlite:${path.toAbsolutePath()}").use { conn ->
            conn.createStatement().use { stmt ->
                // Disable mmap so WAL/SHM don't retain stale mappings
                stmt.execute("PRAGMA mmap_size=0")
                // Busy timeout to handle transient locks
                stmt.execute("PRAGMA busy_timeout=5000")
                // Ensure WAL is set
                stmt.execute("PRAGMA journal_mode=WAL")
                // Checkpoint WAL to flush frames into the main DB file and reset
                stmt.execute("PRAGMA wal_checkpoint(TRUNCATE)")
                // Ensure synchronous is safe
                stmt.execute("PRAGMA synchronous=NORMAL")
            }
        }
    }

    private object BackupFiles {
        /**
         * Returns all known SQLite sidecar file paths for [path].
         */
        fun sidecarPaths(path: Path): List<Path> {
            // The absolute path is the prefix, e.g. "/data/app.db" gives "/data/app.db-wal" and
            // "/data/app.db.lck".
            val prefix = path.toAbsolutePath().toString()
            return listOf(
                Path.of("$prefix-wal"),
                Path.of("$prefix-shm"),
                Path.of("$prefix-journal"),
                Path.of("$prefix-lck"),
                Path.of("$prefix.lck"),
            )
        }

        /**
         * Deletes all known sidecar files for [path].
         */
        fun deleteSidecars(path: Path) {
            // Each delete is independent: a missing file is fine, and a failed delete does not
            // stop the rest.
            for (sidecar in sidecarPaths(path)) {
                runCatching { Files.deleteIfExists(sidecar) }
            }
        }
    }

    /**
     * Validates a backup file before performing a destructive restore by
     * checking that it contains the expected tables.
     */
    private fun validateBackup(path: Path): RestoreResult.Failure? {
        return runCatching {
            // Only the backup file is read here, so the live database is never touched during
            // validation.
            val missing = MissingTableFinder.findMissingTables(path)
            if (missing.isNotEmpty()) {
                RestoreResult.Failure(
                    RestoreFailure.InvalidDatabase,
                    "That file doesn't look like a Tangle backup (missing: ${missing.joinToString()}).",
                )
            } else {
                // Null means the backup passed; any exception while reading becomes
                // InvalidDatabase with its cause.
                null
            }
        }.getOrElse { throwable ->
            RestoreResult.Failure(
                RestoreFailure.InvalidDatabase,
                "Couldn't read that database file. It may be corrupted or not a Tangle backup.",
                throwable,
            )
        }
    }
}
