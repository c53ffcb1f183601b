/*
 * Creates the Tangle data directory, its cache folder and the backup directory. BackupPaths
 * locates the backup directory from the absolute data path and a user override read through the
 * global Koin container.
 */
package com.velnoro.p3.platform.tangle

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.platform.backup.BackupPaths
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.koin.core.Koin
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext

/**
 * Ensures the Tangle-managed directories exist on disk: the data directory,
 * its `cache/` subdirectory, and the backup directory resolved by
 * [BackupPaths.resolveBackupDir]. Failures are ignored.
 */
fun ensureDirectories() {
    val tangleDir = runCatching { TangleDirectoryResolver.tangleDataDir() }.getOrNull()?.trim().orEmpty()
    if (tangleDir.isBlank()) return
    // An unparsable path string ends the whole routine, so the backup directory is not created
    // either.
    val tangleDirPath = runCatching { Path.of(tangleDir) }.getOrNull() ?: return
    runCatching { Files.createDirectories(tangleDirPath) }
    runCatching { Files.createDirectories(tangleDirPath.resolve("cache")) }

    val configuredRoot = configuredRoot()
    // configuredRoot is null when Koin is not started, lacks PreferencesRepository or the lookup
    // throws. That null is passed to BackupPaths unchanged.
    val backupDirPath = BackupPaths.resolveBackupDir(tangleDirPath.toAbsolutePath().toString(), configuredRoot)
    val backupDir = runCatching { Paths.get(backupDirPath) }.getOrNull()
    if (backupDir != null) runCatching { Files.createDirectories(backupDir) }
}

@OptIn(KoinInternalApi::class)
private fun configuredRoot(): String? {
    return runCatching {
        val koin = GlobalContext.get()
        // Fetches the Koin instance registered in the root scope, then PreferencesRepository from
        // that instance's root scope. Any failure along the chain returns null.
        val rootKoin = koin.scopeRegistry.rootScope.get<Koin>()
        rootKoin.scopeRegistry.rootScope
            .get<PreferencesRepository>()
            .getBackupsDirOverride()
    }.getOrNull()
}
