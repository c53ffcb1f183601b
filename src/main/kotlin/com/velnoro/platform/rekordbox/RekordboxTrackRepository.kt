package com.velnoro.platform.rekordbox

/**
 * Backups of the Rekordbox database; every operation suspends.
 */
interface RekordboxTrackRepository {
    suspend fun listBackups(): List<RekordboxBackup>
    suspend fun createBackup(sourcePath: String): RekordboxBackup?
    suspend fun deleteBackup(backup: RekordboxBackup)
    suspend fun restoreBackup(backup: RekordboxBackup, dbPath: String): Boolean
}
