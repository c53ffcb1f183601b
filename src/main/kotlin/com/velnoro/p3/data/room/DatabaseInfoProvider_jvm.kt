package com.velnoro.p3.data.room

import java.io.File

/**
 * Returns [DatabaseInfo] for the app's main Room database on this platform.
 */
fun getDatabaseInfo(): DatabaseInfo {
    val dbPath = resolveDesktopDbPath()
    val dbFile = File(dbPath)
    return DatabaseInfo(
        dbPath = dbPath,
        dbFolderPath = dbFile.parentFile?.absolutePath ?: "",
        lastModifiedEpochMillis = if (dbFile.exists()) dbFile.lastModified() else null,
        sizeBytes = if (dbFile.exists()) dbFile.length() else null,
    )
}
