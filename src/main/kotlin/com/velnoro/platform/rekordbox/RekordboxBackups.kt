/*
 * Manages file-level backups of a Rekordbox SQLite database, running all file work on the IO
 * dispatcher. listBackups and createBackup find their folder through backupDirFor, which prefers
 * an app-data folder and otherwise uses a folder beside the database. createBackup copies the
 * database file. When a non-empty WAL sidecar exists, it first tries SQLite VACUUM INTO so the WAL
 * content ends up in the copy. restoreBackup snapshots the live database to a separate folder,
 * copies the backup over it and removes the WAL and shared-memory sidecars.
 */
package com.velnoro.platform.rekordbox

import com.velnoro.p3.database.RekordboxRows
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.sql.DriverManager
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@OptIn(ExperimentalTime::class)
class RekordboxBackups(
    private val appDataDirProvider: () -> Path,
    private val rekordboxDbPathProvider: () -> String
) : RekordboxTrackRepository {

    /**
     * Names have minute resolution in the system zone. Two backups made at 14:05:10 and 14:05:50
     * get the same name, and REPLACE_EXISTING lets the second overwrite the first.
     */
    private val dateTimeFormatter = DateTimeFormatter
        .ofPattern("yyyy_MM_dd_HH_mm")
        .withZone(ZoneId.systemDefault())

    override suspend fun listBackups(): List<RekordboxBackup> = withContext(Dispatchers.IO) {
        val dbPath = rekordboxDbPathProvider()
        val backupDir = backupDirFor(dbPath)
        if (!Files.exists(backupDir)) return@withContext emptyList()

        // use closes the directory stream. Every regular file counts whatever its name, subfolders
        // are skipped, and order is newest first by last-modified time rather than by the
        // timestamp in the name.
        Files.list(backupDir).use { stream ->
            stream.filter { Files.isRegularFile(it) }
                .map {
                    RekordboxBackup(
                        fileName = it.fileName.toString(),
                        fullPath = it.toString(),
                        created = Instant.fromEpochMilliseconds(Files.getLastModifiedTime(it).toMillis()),
                        sizeBytes = Files.size(it)
                    )
                }
                .toList()
                .sortedByDescending { it.created }
        }
    }

    override suspend fun createBackup(sourcePath: String): RekordboxBackup = withContext(Dispatchers.IO) {
        val source = Paths.get(sourcePath)
        if (!Files.exists(source)) {
            throw IllegalArgumentException("Source DB not found: $sourcePath")
        }

        // The extension is kept from the source: "master.db" gives "db", and a name with no dot
        // gives "sqlite".
        val extension = source.fileName.toString().substringAfterLast('.', "sqlite")
        val timestamp = dateTimeFormatter.format(java.time.Instant.ofEpochMilli(Clock.System.now().toEpochMilliseconds()))
        val backupName = "bak_$timestamp.$extension"
        // The folder is chosen from sourcePath, while listBackups uses the provider's path. In the
        // fallback case, a backup is only listed if both paths share a parent folder.
        val backupDir = backupDirFor(sourcePath)
        val backupPath = backupDir.resolve(backupName)

        if (hasWalFile(source)) {
            val vacuumed = vacuumInto(source, backupPath)
            // A failed VACUUM or an empty result falls back to a plain file copy.
            if (!vacuumed) {
                Files.copy(source, backupPath, StandardCopyOption.REPLACE_EXISTING)
            }
        } else {
            Files.copy(source, backupPath, StandardCopyOption.REPLACE_EXISTING)
        }

        // created is a fresh now(), so it can differ slightly from the modified time listBackups
        // reports for the same file.
        RekordboxBackup(
            fileName = backupName,
            fullPath = backupPath.toString(),
            created = Clock.System.now(),
            sizeBytes = Files.size(backupPath)
        )
    }

    override suspend fun deleteBackup(backup: RekordboxBackup) {
        withContext(Dispatchers.IO) {
            val path = Paths.get(backup.fullPath)
            if (Files.exists(path)) {
                Files.delete(path)
            }
        }
    }

    override suspend fun restoreBackup(backup: RekordboxBackup, dbPath: String): Boolean = withContext(Dispatchers.IO) {
        val dbFile = Paths.get(dbPath)
        // If either file is missing, it returns false without touching anything.
        if (!Files.exists(dbFile)) return@withContext false
        val backupFile = Paths.get(backup.fullPath)
        if (!Files.exists(backupFile)) return@withContext false

        // Snapshot the current DB before restoring; failures are ignored
        runCatching {
            val dbDir = dbFile.parent
            val autoName = "auto_pre_restore_" +
                dateTimeFormatter.format(java.time.Instant.ofEpochMilli(Clock.System.now().toEpochMilliseconds())) + "." +
                dbFile.fileName.toString().substringAfterLast('.', "sqlite")
            // Snapshots go to a folder other than the one listBackups reads, so they never show up
            // as backups.
            val autoDir = dbDir.resolve("tangle_backups_auto")
            if (!Files.exists(autoDir)) Files.createDirectories(autoDir)
            Files.copy(dbFile, autoDir.resolve(autoName), StandardCopyOption.REPLACE_EXISTING)
        }

        // Restore the backup over the DB
        try {
            // Only IOException is turned into false; other exceptions propagate. If the copy
            // fails, the sidecars are left in place.
            Files.copy(backupFile, dbFile, StandardCopyOption.REPLACE_EXISTING)
            // The old database's WAL and SHM files are removed so SQLite does not pair them with
            // the restored file.
            Files.deleteIfExists(dbFile.resolveSibling(dbFile.fileName.toString() + "-wal"))
            Files.deleteIfExists(dbFile.resolveSibling(dbFile.fileName.toString() + "-shm"))
            true
        } catch (_: IOException) {
            false
        }
    }

    /**
     * Returns the directory where this DB's backups are stored.
     *
     * Primary:  <appDataDir>/rekordbox/backups/
     * Fallback: sibling tangle_backups/ next to the DB
     */
    private suspend fun backupDirFor(sourcePath: String): Path = withContext(Dispatchers.IO) {
        // A provider that throws or yields null selects the sibling-folder fallback.
        val appDataDir = runCatching { appDataDirProvider() }.getOrNull()
        if (appDataDir != null) {
            val dir = appDataDir.resolve("rekordbox").resolve("backups")
            if (!Files.exists(dir)) Files.createDirectories(dir)
            return@withContext dir
        }
        // Fallback: sibling folder next to the DB itself
        val dir = Paths.get(sourcePath).parent.resolve("tangle_backups")
        if (!Files.exists(dir)) Files.createDirectories(dir)
        dir
    }

    private fun hasWalFile(source: Path): Boolean {
        val wal = source.resolveSibling(source.fileName.toString() + "-wal")
        // An empty WAL holds nothing beyond the main file, so a plain copy suffices.
        return Files.exists(wal) && Files.size(wal) > 0
    }

    private fun vacuumInto(source: Path, target: Path): Boolean {
        return runCatching {
            // SQLite's VACUUM INTO fails if the target file exists and is not empty, so any
            // earlier file with this name is removed first.
            Files.deleteIfExists(target)
            DriverManager.getConnection(RekordboxRows.jdbcUrl(source.toString(), true)).use { connection ->
                connection.prepareStatement("VACUUM INTO ?").use { statement ->
                    statement.setString(1, target.toString())
                    statement.execute()
                }
            }
            // The vacuum counts as successful only if it produced a non-empty file.
            Files.exists(target) && Files.size(target) > 0
        }.getOrElse {
            // Partial output is removed; a failure of this cleanup is ignored, and the caller then
            // copies the file directly.
            runCatching { Files.deleteIfExists(target) }
            false
        }
    }
}
