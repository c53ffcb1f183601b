package com.velnoro.p3.platform.backup

/**
 * Writes one backup of the library database; keepCount limits how many backups stay.
 */
interface BackupCreator {
    suspend fun createBackup(manual: Boolean, keepCount: Int?): TangleBackupResult
}
