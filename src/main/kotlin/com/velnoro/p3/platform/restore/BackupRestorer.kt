package com.velnoro.p3.platform.restore

/**
 * Interface for restoring an application database from a backup.
 */
interface BackupRestorer {
    /**
     * Restores the database from the file at [backupPath].
     *
     * @param backupPath The path to the .db file to restore.
     * @return [RestoreResult] indicating success or failure.
     */
    suspend fun restore(backupPath: String): RestoreResult
}
