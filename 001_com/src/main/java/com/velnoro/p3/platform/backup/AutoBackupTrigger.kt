package com.velnoro.p3.platform.backup

import com.velnoro.p3.domain.PreferencesRepository

class AutoBackupTrigger(
 private val preferences: PreferencesRepository,
 private val scheduler: BackupCreator
) : BackupTrigger {
 /**
  * Automatic backups use the configured maxBackupCount as the retention limit.
  */
 override suspend fun trigger() {
 val prefs = preferences.maxBackupCount()
 scheduler.createBackup(manual = false, keepCount = prefs)
 }
}
