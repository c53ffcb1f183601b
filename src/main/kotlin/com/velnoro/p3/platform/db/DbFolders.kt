/*
 * Moves the app's data root to a folder the user picks and points the database settings at a
 * tangle.db inside it. setDatabaseFolder runs on the IO dispatcher. It checks or creates the
 * folder, confirms it is writable and stores it as tangleRoot. It then copies the previous
 * folder's database, sidecars, cache and backup folders across with copyRecursively, and makes
 * sure tangle.db exists. Outcomes come back as a DbOpenResult instead of being thrown, and
 * pickFolderPath only forwards to the app's folder picker.
 */
package com.velnoro.p3.platform.db

import com.velnoro.p3.data.room.DatabaseSettings
import com.velnoro.p3.platform.tangle.TangleDirectoryResolver
import com.velnoro.p3.platform.tangle.TanglePreferences
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickFolderPath(initialDirectoryPath: String?): String? {
    return com.velnoro.app.data.file.pickFolderPath(initialDirectoryPath)
}

suspend fun setDatabaseFolder(folder: String): DbOpenResult = withContext(Dispatchers.IO) {
    val foldPath = folder.trim()
    // A whitespace-only path counts as the user backing out, not as an error.
    if (foldPath.isBlank()) return@withContext DbOpenResult.Cancelled

    val dir = try {
        Path.of(foldPath)
    } catch (e: Throwable) {
        return@withContext DbOpenResult.Error(
            SetTangleDirectoryFailure.InvalidPath,
            "Invalid folder path.",
            e
        )
    }

    // The previous data folder is read before tangleRoot is reassigned; if the lookup or the parse
    // fails it is null and migration is skipped.
    val oldDir: Path? = runCatching { TangleDirectoryResolver.tangleDataDir() }.getOrNull()
        ?.let { oldDirStr -> runCatching { Path.of(oldDirStr) }.getOrNull() }

    try {
        if (Files.exists(dir)) {
            if (!Files.isDirectory(dir)) {
                return@withContext DbOpenResult.Error(
                    SetTangleDirectoryFailure.NotADirectory,
                    "Please select a folder (not a file).",
                )
            }
        } else {
            try {
                Files.createDirectories(dir)
            } catch (e: Throwable) {
                return@withContext DbOpenResult.Error(
                    SetTangleDirectoryFailure.CreateDirectoryFailed,
                    "Couldn't create that folder.",
                    e
                )
            }
        }

        if (!Files.isWritable(dir)) {
            return@withContext DbOpenResult.Error(
                SetTangleDirectoryFailure.NotWritable,
                "That folder isn't writable (check permissions).",
            )
        }

        TanglePreferences.tangleRoot = dir.toAbsolutePath().toString()

        // Failures creating these subfolders are ignored, since the copies below create parent
        // directories themselves.
        runCatching { Files.createDirectories(dir.resolve("backups")) }
        runCatching { Files.createDirectories(dir.resolve("cache")) }

        // Migrate the legacy DB, sidecars, caches and backup folders into the new folder.
        if (oldDir != null && oldDir != dir && Files.exists(oldDir) && Files.isDirectory(oldDir)) {
            val oldDb = oldDir.resolve("tangle.db")
            val targetDb = dir.resolve("tangle.db")
            // Drop the target's sidecars before its tangle.db is overwritten by the legacy one.
            DbSidecars.deleteSidecars(targetDb)
            copyRecursively(oldDb, targetDb)
            DbSidecars.copySidecars(oldDb, targetDb)

            copyRecursively(oldDir.resolve("cache"), dir.resolve("cache"))

            copyRecursively(oldDir.resolve("backups"), dir.resolve("backups"))
            copyRecursively(oldDir.resolve("rekordbox"), dir.resolve("rekordbox"))
            // The legacy tangle_backups folder merges into backups and tangle_backups_auto into
            // backups/auto, replacing same-named files.
            copyRecursively(oldDir.resolve("tangle_backups"), dir.resolve("backups"))
            copyRecursively(oldDir.resolve("tangle_backups_auto"), dir.resolve("backups").resolve("auto"))
        }

        val dbFile = dir.resolve("tangle.db")
        // created is true only when an empty tangle.db was made here, so an existing or
        // just-migrated database gives false.
        val created = if (Files.exists(dbFile)) {
            false
        } else {
            try {
                Files.createFile(dbFile)
                true
            } catch (e: Throwable) {
                return@withContext DbOpenResult.Error(
                    SetTangleDirectoryFailure.CreateDbFileFailed,
                    "Couldn't create tangle.db in that folder.",
                    e
                )
            }
        }
        // A zero-byte tangle.db has no content that sidecars could belong to, so any left over are
        // removed; errors here are ignored.
        runCatching {
            if (Files.exists(dbFile) && Files.size(dbFile) == 0L) {
                DbSidecars.deleteSidecars(dbFile)
            }
        }
        DatabaseSettings().setCustomDbPath(dbFile.toAbsolutePath().toString())
        DbOpenResult.Success(
            directory = dir.toAbsolutePath().toString(),
            dbPath = dbFile.toAbsolutePath().toString(),
            createdNewDbFile = created,
        )
    } catch (e: Throwable) {
        // Any other exception, including one from copyRecursively or the settings write, is
        // reported as Unknown.
        DbOpenResult.Error(
            SetTangleDirectoryFailure.Unknown,
            "Couldn't set the database location.",
            e
        )
    }
}

/**
 * Copies a file or a whole tree from src to dst, replacing existing files and keeping attributes;
 * a missing src does nothing. A failure on any single entry is swallowed, so a partial copy still
 * returns normally. For src /old/cache holding a/b.bin, the walk maps /old/cache, /old/cache/a and
 * the file to dst, dst/a and dst/a/b.bin.
 */
fun copyRecursively(src: Path, dst: Path) {
    if (!Files.exists(src)) return
    dst.parent?.let { Files.createDirectories(it) }

    if (!Files.isDirectory(src)) {
        runCatching {
            Files.copy(
                src,
                dst,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES,
            )
        }
        return
    }

    Files.walk(src).use { stream ->
        stream.forEach { source ->
            val target = dst.resolve(src.relativize(source))
            if (Files.isDirectory(source)) {
                runCatching { Files.createDirectories(target) }
            } else {
                runCatching {
                    target.parent?.let { Files.createDirectories(it) }
                    Files.copy(
                        source,
                        target,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES,
                    )
                }
            }
        }
    }
}
